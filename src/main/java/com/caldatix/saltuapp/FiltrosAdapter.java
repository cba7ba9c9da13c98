/*
 * Fills a horizontal list with one square thumbnail per filter Type, each rendered by Picasso from
 * the same source image. Tapping a thumbnail renders that filter again at full width into the
 * large preview ImageView. During that render, ProcessActivity shows a progress view, and the
 * saveBitmap callback writes the result to a timestamped file. The `save` flag links the tap to
 * the callback, and the shared `drawable` placeholder is removed during a full-size load and
 * restored when the load ends. The Sketch, Swirl and Toon filters render as thumbnails, but a tap
 * on them opens ProcessActivity's dialog instead of applying them.
 */
package com.caldatix.saltuapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.wasabeef.picasso.transformations.BlurTransformation;
import jp.wasabeef.picasso.transformations.ColorFilterTransformation;
import jp.wasabeef.picasso.transformations.GrayscaleTransformation;
import jp.wasabeef.picasso.transformations.gpu.BrightnessFilterTransformation;
import jp.wasabeef.picasso.transformations.gpu.ContrastFilterTransformation;
import jp.wasabeef.picasso.transformations.gpu.InvertFilterTransformation;
import jp.wasabeef.picasso.transformations.gpu.PixelationFilterTransformation;
import jp.wasabeef.picasso.transformations.gpu.SepiaFilterTransformation;
import jp.wasabeef.picasso.transformations.gpu.SketchFilterTransformation;
import jp.wasabeef.picasso.transformations.gpu.SwirlFilterTransformation;
import jp.wasabeef.picasso.transformations.gpu.ToonFilterTransformation;
import jp.wasabeef.picasso.transformations.gpu.VignetteFilterTransformation;

/**
 * Adaptador para presentar el recicler view de los filtros
 */
public class FiltrosAdapter extends RecyclerView.Adapter<FiltrosAdapter.ViewHolder>{
    private Context mContext;
    private List<Type> mDataSet;
    /**
     * The source image, which every filter reads; it is never overwritten.
     */
    private File file;
    /**
     * The most recent filtered output; it is replaced and deleted on each new save.
     */
    private File fileaux;
    private ImageView imageview;
    /**
     * The full width used for the large render; ancho is derived from it.
     */
    private int wid;
    private ProcessActivity processActivity;
    /**
     * Set by a thumbnail tap and cleared by saveBitmap, so only a tap-triggered load is written to
     * disk.
     */
    private boolean save;
    private static String TAG = "FiltrosAdapter";
    private static int VIEWS_COUNT_TO_DISPLAY = 10;
    private int ancho;
    /**
     * The placeholder shown while Picasso loads; setFiltro sets it to null during a full-size
     * load, and the callback restores it.
     */
    private Drawable drawable;

    public FiltrosAdapter(Context context, List<Type> dataset, ImageView imagen,
                          String path, String pathaux, int wid) {
        mContext = context;
        mDataSet = dataset;
        imageview = imagen;
        file = new File(path);
        fileaux = new File(pathaux);
        this.wid = wid;
        // The context must be a ProcessActivity, or this cast throws; the adapter calls that
        // activity's progress and dialog methods.
        processActivity = ((ProcessActivity)mContext);
        // Ten thumbnails fit across the width; for example, wid 1080 gives ancho 108.
        ancho = wid/VIEWS_COUNT_TO_DISPLAY;
        drawable = mContext.getResources().getDrawable(R.drawable.progressload);
        // The large view starts on the unfiltered file.
        imageview.setImageURI(Uri.parse(file.getPath()));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).
                inflate(R.layout.layout_list_item2, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.setPosition(position);
        // Thumbnails load at width ancho with no callback and no pro-dialog check, so every
        // filter, including the restricted ones, shows a preview.
        setFiltro(position, holder.image, true, ancho, false);
        holder.image.getLayoutParams().width=ancho;
        holder.image.getLayoutParams().height=ancho;
        // The label is the enum constant's name exactly as declared.
        holder.title.setText(mDataSet.get(position).name());
    }

    // Enumeracion para los tipos de filtro
    enum Type {
        None,
        Red,
        Green,
        Blue,
        Grayscale,
        Blur,
        Toon,
        Sepia,
        Contrast,
        Invert,
        Pixel,
        Sketch,
        Swirl,
        Brightness,
        Vignette
    }

    // Clase para contruir los daros y elementos de cada vista
    class ViewHolder extends RecyclerView.ViewHolder{
        public ImageView image;
        public TextView title;
        public int pos;

        /**
         * Holders are recycled, so the position is refreshed on every bind and read by the click
         * listener when the tap happens.
         */
        public void setPosition(int pos){
            this.pos = pos;
        }

        ViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.image);
            title = (TextView) itemView.findViewById(R.id.title);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is raised before the load starts so that saveBitmap sees it when
                    // Picasso reports success.
                    save = true;
                    processActivity.showProgress(View.VISIBLE);
                    setFiltro(pos, imageview, false, wid, true);
                }
            });
        }
    }

    public void setFiltro(int position, ImageView imagev, boolean imgload, int wid, final boolean showpro){
        // Thumbnails get no callback: only the tapped full-size load saves and hides the progress.
        Callback callback = imgload ? null : saveBitmap;
        // A null placeholder keeps the current preview visible during the full-size render.
        // Thumbnails bound while this load is pending also get no spinner, until the callback
        // restores it.
        if(!imgload) {
            drawable = null;
        }
        // Clearing Picasso's memory cache for the source makes each request decode the file again.
        Picasso.with(mContext).invalidate(file);
        switch (mDataSet.get(position)) {
            case None:
                // No Picasso load is made here, so no callback fires, and the progress is hidden
                // directly.
                imagev.setImageURI(Uri.parse(file.getPath()));
                processActivity.showProgress(View.GONE);
                break;
            case Grayscale:
                Picasso.with(mContext).load(file)
                        .transform(new GrayscaleTransformation())
                        .placeholder(drawable)
                        .into(imagev, callback);
                break;
            case Sepia:
                Picasso.with(mContext).load(file)
                        .transform(new SepiaFilterTransformation(mContext))
                        .placeholder(drawable)
                        .into(imagev, callback);
                break;
            case Contrast:
                Picasso.with(mContext).load(file)
                        .transform(new ContrastFilterTransformation(mContext, 2.0f))
                        .placeholder(drawable)
                        .into(imagev, callback);
                break;
            case Brightness:
                Picasso.with(mContext).load(file)
                        .transform(new BrightnessFilterTransformation(mContext, 0.5f))
                        .placeholder(drawable)
                        .into(imagev, callback);
                break;
            case Vignette:
                Picasso.with(mContext).load(file)
                        .transform(new VignetteFilterTransformation(mContext, new PointF(0.5f, 0.5f),
                                new float[] { 0.0f, 0.0f, 0.0f }, 0.0f, 0.75f))
                        .placeholder(drawable)
                        .into(imagev, callback);
                break;
            case Blur:
                Picasso.with(mContext).load(file)
                        .transform(new BlurTransformation(mContext, 25, 1))
                        .placeholder(drawable)
                        .into(imagev, callback);
                break;
            case Invert:
                Picasso.with(mContext).load(file)
                        .transform(new InvertFilterTransformation(mContext))
                        .placeholder(drawable)
                        .into(imagev, callback);
                break;
            case Pixel:
                Picasso.with(mContext).load(file)
                        .transform(new PixelationFilterTransformation(mContext, 20))
                        .placeholder(drawable)
                        .into(imagev, callback);
                break;
            case Red:
                Picasso.with(mContext).load(file)
                        .resize(wid,0)
                        .transform(new ColorFilterTransformation(Color.argb(80,255,0,0)))
                        .placeholder(drawable)
                        .into(imagev, callback);
                break;
            case Green:
                Picasso.with(mContext).load(file)
                        .resize(wid,0)
                        .transform(new ColorFilterTransformation(Color.argb(80,0,255,0)))
                        .placeholder(drawable)
                        .into(imagev, callback);
                break;
            case Blue:
                Picasso.with(mContext).load(file)
                        .resize(wid,0)
                        .transform(new ColorFilterTransformation(Color.argb(80,0,0,255)))
                        .placeholder(drawable)
                        .into(imagev, callback);
                break;
            case Sketch:
                // On a tap, the filter is not applied: ProcessActivity's dialog opens and the
                // progress that the tap showed is hidden again.
                if(showpro){
                    processActivity.showDialogPro();
                    processActivity.showProgress(View.GONE);
                }
                else {
                    Picasso.with(mContext).load(file)
                            .transform(new SketchFilterTransformation(mContext))
                            .placeholder(drawable)
                            .into(imagev, callback);
                }
                break;
            case Swirl:
                if(showpro){
                    processActivity.showDialogPro();
                    processActivity.showProgress(View.GONE);
                }
                else {
                    Picasso.with(mContext).load(file)
                            .transform(new SwirlFilterTransformation(mContext, 0.5f, 1.0f,
                                    new PointF(0.5f, 0.5f)))
                            .placeholder(drawable)
                            .into(imagev, callback);
                }
                break;
            case Toon:
                if(showpro){
                    processActivity.showDialogPro();
                    processActivity.showProgress(View.GONE);
                }
                else {
                    Picasso.with(mContext).load(file)
                            .transform(new ToonFilterTransformation(mContext))
                            .placeholder(drawable)
                            .into(imagev, callback);
                }
                break;
        }
    }

    /**
     * The full-size loads' callback. It writes only after a tap set `save`, and clears the flag.
     */
    private Callback saveBitmap = new Callback() {
        @Override
        public void onSuccess() {
            if(save) {
                save = false;
                // The pattern has one-second resolution, which is why two saves within one second
                // produce the same name.
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
                        Locale.getDefault()).format(new Date());
                // Only one filtered output is kept: once the new one is written the previous file
                // is deleted, and `fileaux` names <MainActivity.name>_<yyyyMMdd_HHmmss>_s.jpg in
                // the same directory, which the next save deletes in turn.
                File previous = fileaux;
                fileaux = new File(fileaux.getParent() + "/" + MainActivity.name + "_" + timeStamp + "_s.jpg");
                try {
                    // If the preview does not hold a BitmapDrawable, this cast throws, and the
                    // catch logs the error without writing or deleting anything.
                    Bitmap bitmap = ((BitmapDrawable)imageview.getDrawable()).getBitmap();
                    FileOutputStream fOut = new FileOutputStream(fileaux.getPath());
                    bitmap.compress(Bitmap.CompressFormat.PNG, 50, fOut);
                    fOut.flush();
                    fOut.close();
                    // A save within the same second writes over the previous file.
                    if (!previous.equals(fileaux)) {
                        previous.delete();
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }
            // The spinner placeholder is restored and the progress hidden whether or not a save
            // ran.
            drawable = mContext.getResources().getDrawable(R.drawable.progressload);
            processActivity.showProgress(View.GONE);
        }

        @Override
        public void onError() {
            // On a failed load nothing is written, but `save` stays set until the next successful
            // full-size load.
            processActivity.showProgress(View.GONE);
            drawable = mContext.getResources().getDrawable(R.drawable.progressload);
            Log.e(TAG, "Error al guardar bitmap por filtro");
        }
    };
}

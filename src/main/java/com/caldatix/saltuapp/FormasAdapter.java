/*
 * Shows a grid of shape thumbnails and combines the chosen one with a background image. Each row
 * displays the image file filesf, cropped to a square and masked. The mask is either a user-saved
 * file, for the first dataSetMask.size() positions, or a built-in drawable chosen by Type, for the
 * positions after them. A tap runs CombineImageAsync: it scales the tapped masked bitmap to sizes
 * kept in the "camera" SharedPreferences, draws it over the decoded filesb image, writes the
 * result to two files and opens Fragment_filtros on them. The click and combining flags keep a
 * second combine from starting before onPostExecute clears them, and a long tap on a user mask can
 * delete it from the list and the .mask directory.
 */
package com.caldatix.saltuapp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.wasabeef.picasso.transformations.MaskTransformation;

public class FormasAdapter extends RecyclerView.Adapter<FormasAdapter.ViewHolder> {

    private static String TAG = "FormasAdapter";
    /**
     * Built-in shapes, shown after the user masks; a row's index into this list is its position
     * minus dataSetMask.size().
     */
    private List<Type> mDataSet;
    /**
     * Full paths of user mask files, shown at positions 0 to size-1. The delete dialog removes
     * entries from this same List object that the caller passed in.
     */
    private List<String> dataSetMask;
    private Context mContext;
    /**
     * Thumbnail size in pixels; height is set equal to width, so thumbnails are square.
     */
    private int width,height;
    private ProcessActivity processActivity;
    /**
     * Reassigned every time a holder is created. filesf is the image shown in the thumbnails and
     * filesb is the background decoded in combineImage.
     */
    private File filesf,filesb;
    private Bitmap firstImageb;
    /**
     * Target background size, read from the prefs keys b_w and b_h on each combine.
     */
    private int ancho,alto;
    /**
     * Cleared at the start of combineImage on the background thread and set back to true in
     * onPostExecute.
     */
    private boolean click;
    // Set on the UI thread when a tap starts a combine, so taps made before the background
    // thread clears click are ignored too.
    private boolean combining;

    /**
     * Nada has no case in onBindViewHolder's switch, so a Nada row gets no mask and is not loaded.
     */
    enum Type {
        None,
        Square,
        Star,
        Sun,
        Shield,
        Heart,
        Circle_1,
        Circle_2,
        Dialgo_1,
        Dialog_2,
        Rompe,
        Penta,
        Ribbon_1,
        Ribbon_2,
        Person,
        Twit,
        Nada
    }


    /**
     * The context is cast to ProcessActivity, so any other context throws ClassCastException.
     * wid/3 uses integer division and is then converted as dp, e.g. wid 1080 at density 2.0 gives
     * 360 dp, then 720.5, truncated to 720 px.
     */
    public FormasAdapter(Context context, List<Type> mDataSet, List<String> mDataMask,int wid) {
        this.mContext = context;
        this.mDataSet = mDataSet;
        this.dataSetMask = mDataMask;


        processActivity = (ProcessActivity) mContext;

        width = dip2px(mContext,wid/3);
        height = width;
        click=true;
    }

    /**
     * Adding 0.5 before the int cast rounds positive results to the nearest pixel, e.g. 11 dp at
     * density 1.5 gives 16.5 + 0.5 = 17.
     */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.layout_list_item, parent, false);


        // Both file fields are overwritten on each holder creation, so the last call decides which
        // files binding and combining use.
        filesb = processActivity.getOutputMediaFile(MainActivity.name + "/.files","/" + MainActivity.name + "_b.jpg",true);
        filesf = processActivity.getOutputMediaFile(MainActivity.name + "/.files","/" + MainActivity.name + "_f.jpg",true);

        return new ViewHolder(v);
    }

    @Override
    public int getItemCount() {
        // Masks come first and built-in shapes follow, e.g. 3 masks and 16 shapes give 19 rows,
        // with shapes at positions 3 to 18.
        return mDataSet.size()+dataSetMask.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Removes filesf from Picasso's memory cache so a rewritten file is read again instead of
        // served from cache.
        Picasso.with(mContext).invalidate(filesf);
        Transformation trasformation = null;
        int ipos;
        String path,name="";
        if(position < dataSetMask.size()) {
            path = dataSetMask.get(position);
            trasformation = new MaskTransformationsExtends(path);
            // The title is the file name after the last slash with ".jpg" removed, e.g.
            // "/d/.mask/leaf.jpg" gives "leaf"; the delete dialog adds ".jpg" back to find the
            // file.
            name = path.substring(path.lastIndexOf("/")+1).replace(".jpg","");
        } else {
            ipos = position - dataSetMask.size();
            // A position past both lists leaves the transformation null, so the row is not bound.
            if(ipos<mDataSet.size()) {
                name = mDataSet.get(ipos).name();
                switch (mDataSet.get(ipos)) {
                    case None:
                        trasformation = new MaskTransformation(mContext,R.drawable.nine);
                        break;
                    case Star:
                        trasformation = new MaskTransformation(mContext,R.drawable.star);
                        break;
                    case Sun:
                        trasformation = new MaskTransformation(mContext,R.drawable.sun);
                        break;
                    case Square:
                        trasformation = new MaskTransformation(mContext,R.drawable.square);
                        break;
                    case Penta:
                        trasformation = new MaskTransformation(mContext,R.drawable.penta);
                        break;
                    case Shield:
                        trasformation = new MaskTransformation(mContext,R.drawable.shield);
                        break;
                    case Heart:
                        trasformation = new MaskTransformation(mContext,R.drawable.heart);
                        break;
                    case Circle_1:
                        trasformation = new MaskTransformation(mContext,R.drawable.circle_1);
                        break;
                    case Circle_2:
                        trasformation = new MaskTransformation(mContext,R.drawable.circle_2);
                        break;
                    case Dialgo_1:
                        trasformation = new MaskTransformation(mContext,R.drawable.dialog_1);
                        break;
                    case Dialog_2:
                        trasformation = new MaskTransformation(mContext,R.drawable.dialog_2);
                        break;
                    case Person:
                        trasformation = new MaskTransformation(mContext,R.drawable.person);
                        break;
                    case Rompe:
                        trasformation = new MaskTransformation(mContext,R.drawable.rompe);
                        break;
                    case Twit:
                        trasformation = new MaskTransformation(mContext,R.drawable.twit);
                        break;
                    case Ribbon_1:
                        trasformation = new MaskTransformation(mContext,R.drawable.ribbon_1);
                        break;
                    case Ribbon_2:
                        trasformation = new MaskTransformation(mContext,R.drawable.ribbon_2);
                        break;
                }
            }
        }


        // Nothing is loaded and no title or position is set when no mask was chosen.
        if(trasformation!=null) {

            // centerCrop fills the square after resize, the placeholder shows while loading, and
            // the mask is applied last. The resulting bitmap is what a tap later reads as the
            // overlay.
            Picasso.with(mContext)
                    .load(filesf)
                    .resize(width, height).centerCrop()
                    .placeholder(R.drawable.progressload)
                    .transform(trasformation).into(holder.image);

            holder.title.setText(name);

            // Stored so a long tap can hand this adapter position to the delete dialog.
            holder.setPos(position);
        }
    }

    /**
     * The bundle keys path_file and path_file2 are the ones Fragment_filtros.onCreateView reads
     * back; the activity then shows the new fragment.
     */
    public void switchContent(String path,String path2) {
        //Replace_fragments
        Fragment_filtros frag = new Fragment_filtros();
        Bundle mBundle = new Bundle();
        mBundle.putString("path_file",path);
        mBundle.putString("path_file2",path2);
        frag.setArguments(mBundle);
        processActivity.switchContent(frag);
    }

    /**
     * Called from CombineImageAsync.doInBackground. The shape is scaled, the background is decoded
     * at reduced size and scaled, the shape is drawn over it, and the result is saved twice before
     * the filter screen opens.
     */
    public void combineImage(Bitmap secondBitmap){
        if(click) {
            click=false;
            try {
                SharedPreferences pref = mContext.getSharedPreferences("camera",Context.MODE_PRIVATE);

                // Missing keys give 0. A 0 size makes createScaledBitmap throw
                // IllegalArgumentException, which the catch below logs.
                ancho = pref.getInt("b_w",0);
                alto = pref.getInt("b_h", 0);

                // Top-left corner for the shape, in pixels of the background after it is scaled to
                // ancho x alto.
                int posx = pref.getInt("pos_x", 0);
                int posy = pref.getInt("pos_y", 0);

                int sw = pref.getInt("f_w", 0);
                int sh = pref.getInt("f_h",0);

                secondBitmap = Bitmap.createScaledBitmap(secondBitmap, sw, sh, true);

                BitmapFactory.Options options = new BitmapFactory.Options();

                // The first pass only fills outWidth and outHeight without allocating pixels;
                // those raw sizes go to the activity and to calculateInSampleSize.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filesb.getPath(), options);
                processActivity.setWidthandHeight(options.outWidth,options.outHeight);
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                options.inSampleSize = calculateInSampleSize(options,ancho,alto);

                options.inJustDecodeBounds = false;
                firstImageb = BitmapFactory.decodeFile(filesb.getPath(),options);
                firstImageb = Bitmap.createScaledBitmap(firstImageb, ancho, alto, true);

                // A new bitmap of the same size and config takes the background at the origin and
                // then the shape at posx,posy, so any part of the shape outside the background is
                // clipped.
                Bitmap ultimo_bitmap = Bitmap.createBitmap(firstImageb.getWidth(), firstImageb.getHeight(), firstImageb.getConfig());
                Canvas canvas = new Canvas(ultimo_bitmap);
                canvas.drawBitmap(firstImageb, 0f, 0f, null);

                canvas.drawBitmap(secondBitmap, posx, posy, null);

                // The timestamp gives each share copy a name unique to the second, while the _c
                // file keeps one name and is overwritten on each combine.
                String d = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                String namec = MainActivity.name+"_c.jpg";
                String namesh = MainActivity.name +"_"+d+"_s.jpg";

                // Both files are written in separate subdirectories. Because of the && below, the
                // share copy is only written if the first save succeeded.
                File filesc = processActivity.getOutputMediaFile(MainActivity.name + "/.files",namec,true);
                File filesaux = processActivity.getOutputMediaFile(MainActivity.name + "/.share",namesh,true);

                // The filters open only on files that were written whole.
                if (saveImage(ultimo_bitmap, filesc.getPath()) && saveImage(ultimo_bitmap,filesaux.getPath())) {
                    switchContent(filesc.getPath(),filesaux.getPath());
                }
            } catch (Exception e) {
                // Any decode, scale or save failure ends here and is only logged; click stays
                // false until onPostExecute resets it.
                Log.e(TAG,"CombineImage:Exception: "+e.toString());
            }
        }
    }

    /**
     * Example: raw 4000x3000 with request 1000x750 gives halves 2000x1500. At 1 both halves are at
     * least the request, so it doubles to 2; 1000 and 750 still qualify, so it doubles to 4; 500
     * fails, so it returns 4 and the decode is about 1000x750. An image no larger than the request
     * in both sizes keeps 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Writes PNG bytes whatever the file's extension. Returns compress's result; any exception is
     * logged and gives false.
     */
    public boolean saveImage(Bitmap bmp,String name) {
        try {
            FileOutputStream fOut = new FileOutputStream(name);
            boolean written = bmp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
            fOut.close();
            // PNG is a lossless format, the compression factor (100) is ignored
            return written;
        } catch (Exception e) {
            Log.e(TAG,e.toString());
            return false;
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView image;
        public TextView title;
        public int pos;

        ViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.image);
            title = (TextView) itemView.findViewById(R.id.title);
            // Taps start a combine using the bitmap currently in this ImageView, i.e. the masked
            // width x height thumbnail, which combineImage rescales.
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Ignores taps while a combine is still running or waiting to run.
                    if(!combining) {
                        combining=true;

                        Bitmap secondImage = ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
                        // The bitmap is handed to the background task; progress shows from
                        // onPreExecute.
                        new CombineImageAsync().execute(secondImage);
                    }
                }
            });
            // Deletion is offered for every row, but the dialog only acts on positions that are
            // masks.
            image.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Consumed, so releasing the finger does not also start a combine.
                    showDialogConfirm(title.getText().toString()+".jpg",getPos());
                    return true;
                }
            });
        }

        public int getPos(){
            return pos;
        }

        public void setPos(int pos){
            this.pos=pos;
        }
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread.
     * The Boolean result is always true and is not read.
     */
    private class CombineImageAsync extends AsyncTask<Bitmap, Void, Boolean> {

        @Override
        protected void onPreExecute(){
            processActivity.showProgress(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Bitmap... params) {
            combineImage(params[0]);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean val){
            processActivity.showProgress(View.GONE);
            // Resetting both flags is what lets the next tap start another combine.
            click=true;
            combining=false;
        }
    }

    /**
     * The Yes button removes the list entry and the file only when pos is below the mask count.
     * For a built-in shape it does nothing.
     */
    void showDialogConfirm(final String name, final int pos) {
        AlertDialog.Builder editalert = new AlertDialog.Builder(mContext);
        editalert.setTitle(mContext.getString(R.string.dialog_item_delete_tit));
        editalert.setMessage(mContext.getString(R.string.dialog_item_delete_msj));

        editalert.setPositiveButton(mContext.getString(R.string.dialog_save_si), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if(pos < dataSetMask.size()) {
                    dataSetMask.remove(pos);
                    deleteFromFile(name);
                    // Rebinding every row also refreshes the stored positions, which shift after
                    // the removal.
                    notifyDataSetChanged();
                }

            }
        });

        editalert.setNegativeButton(mContext.getString(R.string.dialog_save_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });


        editalert.show();

    }

    /**
     * Uses the same .mask directory that Fragment_formas.addingMask lists. delete's boolean result
     * is ignored.
     */
    void deleteFromFile(String namefile){
        String path = processActivity.getPathDir();
        path+="/.mask/"+namefile;
        File file = new File(path);
        file.delete();

    }
}

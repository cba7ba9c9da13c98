/*
 * Shows the combined image with a horizontal strip of filter choices. onAttach keeps the hosting
 * activity both as ProcessActivity and as OnChangeImageView, so it must implement both.
 * onCreateView reads the two paths that FormasAdapter.switchContent put in the arguments and
 * builds fifteen filter types. It then creates a FiltrosAdapter over the main ImageView and hands
 * both the view and the adapter to the activity through the listener.
 */
package com.caldatix.saltuapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class Fragment_filtros extends Fragment {
    private static final String TAG = "Fragment_filtros";
    private RecyclerView recyclerView;
    private FiltrosAdapter filtrosadapter;
    private List<FiltrosAdapter.Type> dataSet;
    private Context context;
    private FloatingActionButton btn_edit;
    private Bitmap bitb,bitf,bmOverlay;

    private ImageView image,imagef,imageb;
    private int h,w;

    private ProcessActivity processActivity;

    private OnChangeImageView mListener;

    private boolean inEditMode;
    private int posx, posy;
    private float dx,dy;

    /**
     * Lets the fragment pass its main image view and its adapter up to the hosting activity.
     */
    public interface OnChangeImageView {
        void setImageView(ImageView image);
        void setAdapter(FiltrosAdapter filtrosadapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context=context;
        processActivity = (ProcessActivity)context;
        // A host that does not implement OnChangeImageView makes this cast throw
        // ClassCastException.
        mListener = (OnChangeImageView) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs after onAttach, so processActivity is already set here.
        processActivity.showItemMenu(true);
        inEditMode=false;
        bmOverlay=null;
        dx=0;
        dy=0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {

        View rootView = inflater.inflate(R.layout.fragment_filtros, container, false);

        image = (ImageView) rootView.findViewById(R.id.image);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.list);

        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        int width = display.getWidth();

        // These keys must match the ones set in FormasAdapter.switchContent; a fragment created
        // without arguments would throw NullPointerException on getArguments().
        String path = getArguments().getString("path_file");
        String path2 = getArguments().getString("path_file2");

        // Twice the screen width in pixels is handed to FiltrosAdapter as its size argument.
        int wid = width*2;
        // The activity gets the image view before the adapter exists; the adapter follows after
        // creation.
        mListener.setImageView(image);
        dataSet = new ArrayList<>();
        dataSet.add(FiltrosAdapter.Type.None);
        dataSet.add(FiltrosAdapter.Type.Grayscale);
        dataSet.add(FiltrosAdapter.Type.Sepia);
        dataSet.add(FiltrosAdapter.Type.Contrast);
        dataSet.add(FiltrosAdapter.Type.Brightness);
        dataSet.add(FiltrosAdapter.Type.Vignette);
        dataSet.add(FiltrosAdapter.Type.Blur);
        dataSet.add(FiltrosAdapter.Type.Invert);
        dataSet.add(FiltrosAdapter.Type.Pixel);
        dataSet.add(FiltrosAdapter.Type.Red);
        dataSet.add(FiltrosAdapter.Type.Green);
        dataSet.add(FiltrosAdapter.Type.Blue);
        dataSet.add(FiltrosAdapter.Type.Sketch);
        dataSet.add(FiltrosAdapter.Type.Toon);
        dataSet.add(FiltrosAdapter.Type.Swirl);

        filtrosadapter = new FiltrosAdapter(context, dataSet, image,path,path2,wid);
        recyclerView.setAdapter(filtrosadapter);
        mListener.setAdapter(filtrosadapter);
        return rootView;
    }

}

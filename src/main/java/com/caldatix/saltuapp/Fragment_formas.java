/*
 * Hosts a two-column grid of shapes and a button that asks the activity to show a dialog. iniData
 * fills sixteen built-in shapes plus the mask files found in the .mask directory, then builds a
 * new FormasAdapter over them. It runs when the view is created and again when request code 1
 * returns RESULT_OK, so masks added meanwhile appear.
 */
package com.caldatix.saltuapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class Fragment_formas extends Fragment implements View.OnClickListener{

    private static final String TAG = "Fragment_formas";
    private RecyclerView recyclerView;
    private FloatingActionButton btn_add;
    private FormasAdapter formasadapter;
    private List<FormasAdapter.Type> dataSet;
    private List<String> dataSetMask;
    private Context context;
    private ProcessActivity processActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context=context;
        processActivity = (ProcessActivity)context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {

        View rootView = inflater.inflate(R.layout.fragment_formas, container, false);

        btn_add = (FloatingActionButton) rootView.findViewById(R.id.add);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.list);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));

        iniData();
        btn_add.setOnClickListener(this);
        return rootView;
    }

    /**
     * Builds fresh lists on each call. recyclerView must already be found, so onCreateView calls
     * this only after findViewById.
     */
    public void iniData() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        // Screen width in pixels, passed to FormasAdapter as wid.
        int width = display.getWidth();
        dataSet = new ArrayList<>();
        dataSetMask = new ArrayList<>();

        dataSet.add(FormasAdapter.Type.None);
        dataSet.add(FormasAdapter.Type.Star);
        dataSet.add(FormasAdapter.Type.Sun);
        dataSet.add(FormasAdapter.Type.Square);
        dataSet.add(FormasAdapter.Type.Penta);
        dataSet.add(FormasAdapter.Type.Shield);
        dataSet.add(FormasAdapter.Type.Heart);
        dataSet.add(FormasAdapter.Type.Circle_1);
        dataSet.add(FormasAdapter.Type.Circle_2);
        dataSet.add(FormasAdapter.Type.Dialgo_1);
        dataSet.add(FormasAdapter.Type.Dialog_2);
        dataSet.add(FormasAdapter.Type.Person);
        dataSet.add(FormasAdapter.Type.Rompe);
        dataSet.add(FormasAdapter.Type.Twit);
        dataSet.add(FormasAdapter.Type.Ribbon_1);
        dataSet.add(FormasAdapter.Type.Ribbon_2);

        // Fills the mask list before the adapter is built; the adapter places masks ahead of the
        // built-in shapes.
        addingMask();

        // Detaches the old adapter before the new one replaces it on a reload.
        recyclerView.setAdapter(null);
        recyclerView.setHasFixedSize(true);

        formasadapter = new FormasAdapter(context, dataSet,dataSetMask,width);
        recyclerView.setAdapter(formasadapter);

    }

    @Override
    public void onClick(View view) {
        processActivity.showDialogPro();
    }


    /**
     * The filter is used only to collect each name, and the returned array is ignored. If the
     * directory is missing, listFiles returns null without calling the filter, so no masks are
     * added. Masks follow the order in which listFiles visits them.
     */
    public void addingMask(){
        String path = processActivity.getPathDir() + "/.mask";
        File dirMask = new File(path);
        dirMask.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {

                dataSetMask.add(dir.getPath()+"/"+filename);
                return true;
            }
        });

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 with RESULT_OK reloads the grid; other results are ignored.
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    iniData();
                }
                break;
        }
    }


}

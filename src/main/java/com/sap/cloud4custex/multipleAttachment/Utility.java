package com.sap.cloud4custex.multipleAttachment;

import android.util.Size;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Utility {

    static class CompareSizesByArea implements Comparator<Size>
    {
        public static CompareSizesByArea newInstance(){
            return new CompareSizesByArea();
        }
        @Override
        public int compare(Size o1, Size o2) {
            // Widths and heights are cast to long before multiplying, so large areas cannot
            // overflow int and flip the sign.
            return Long.signum((long) o1.getWidth()*o1.getHeight() - (long) o2.getWidth()*o2.getHeight());
        }
    }

    // Picks the smallest size with the given aspect ratio that is at least width x height,
    // otherwise the largest smaller one, otherwise the first size offered.
    static Size chooseOptimalSize(Size[] choices, int width, int height, int maxWidth, int maxHeight, Size aspectRatio ) {
        List<Size> bigEnough = new ArrayList<>();
        List<Size> notBigEnough = new ArrayList<>();
        int w = aspectRatio.getWidth();
        int h = aspectRatio.getHeight();

        for(Size option: choices){
            // Integer division truncates, so a 1920x1080 option against a 16x9 ratio gives
            // 1920*9/16 = 1080 and matches, while near-ratio sizes are dropped.
            if(option.getWidth()<=maxWidth && option.getHeight()<=maxHeight &&
                    option.getHeight()==option.getWidth()*h/w) {
               if(option.getWidth()>=width && option.getHeight()>=height){
                   bigEnough.add(option);
               }
               else{
                   notBigEnough.add(option);
               }
            }
        }

        if(bigEnough.size()>0){
            return Collections.min(bigEnough, CompareSizesByArea.newInstance());
        }
        else if(notBigEnough.size()>0){
            return Collections.max(notBigEnough, CompareSizesByArea.newInstance());
        }
        else{
            // Throws when choices is empty; otherwise falls back to the first size without checking the
            // limits or ratio.
            return choices[0];
        }
    }
}

/*
 * Lists a directory's subfolders and small image files for browsing, and checks recursively
 * whether a folder tree holds any such image. Both methods use the same filter: folders always
 * pass, while files pass only with a .png, .jpg or .jpeg name in any case and a size of at most 4
 * MiB. litFile then orders its result with folders before files.
 */
package com.dalvonix.creativewallpapers.util;

import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

public class SortedDirList {
    private File path;
    String[] list;

    /**
     * 4 * 1024 * 1024 = 4,194,304 bytes; a 5 MB JPEG is left out.
     */
    public static final int MAX_ATTACHMENT_UPLOAD_SIZE = 4 * 1024 * 1024;

    public SortedDirList(File _path) {
        path = _path;
        // Creates the folder and any missing parents before it is listed; the boolean result of
        // mkdirs is ignored.
        path.mkdirs();
    }

    public SortedDirList() {
        // The no-argument form lists the external storage root and creates nothing.
        path = Environment.getExternalStorageDirectory();
    }

    public SortedDirList(String _path) {
        this(new File(_path));
    }

    public File[] litFile() {
        // listFiles returns null when path is not a readable directory; that case is handled after
        // filtering.
        File[] temp = path.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (pathname.isDirectory()) {
                    return true;
                } else {
                    // Lower-casing makes the extension test case-insensitive, so PHOTO.JPG passes.
                    String filename = pathname.getName().toLowerCase();
                    if (filename.endsWith(".png") || filename.endsWith(".jpg")
                            || filename.endsWith(".jpeg")) {

                        long file_size = pathname.length();
                        AWLog.i("FILE name:" + pathname.getName()
                                + ">>>>size :" + file_size);

                        // An image of exactly 4,194,304 bytes still passes.
                        return (file_size <= MAX_ATTACHMENT_UPLOAD_SIZE);
                    } else {
                        return false;
                    }
                }
            }
        });
        if (temp != null && temp.length > 0) {
            // The comparator only puts folders before files and calls same-kind pairs equal;
            // Arrays.sort on objects is stable, so each group keeps the order listFiles returned,
            // which is unspecified.
            Arrays.sort(temp, new Comparator<File>() {
                @Override
                public int compare(File file1, File file2) {
                    int stat = 0;

                    if (file1.isFile() && file2.isDirectory()) {
                        stat = 1;
                    } else if (file1.isFile() && file2.isFile()) {
                        stat = 0;
                    } else if (file1.isDirectory() && file2.isFile()) {
                        stat = -1;
                    } else if (file1.isDirectory() && file2.isDirectory()) {
                        stat = 0;
                    }

                    return stat;
                }
            });
        } else {
            // Callers always get an array, never null: it is empty for a missing, unreadable or
            // empty directory.
            temp = new File[0];
        }
        return temp;
    }
    
    /**
     * 判断一个文件夹下是否有图片资源。实现递归。
     */
    public boolean hasPic(File path){
        // Uses the same filter as litFile, so a folder counts as having a picture only if an
        // accepted image sits in it at some depth.
        File[] temp = path.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (pathname.isDirectory()) {
                    return true;
                } else {
                    String filename = pathname.getName().toLowerCase();
                    if (filename.endsWith(".png") || filename.endsWith(".jpg")
                            || filename.endsWith(".jpeg")) {
                        long file_size = pathname.length();
                        AWLog.i("FILE name:" + pathname.getName()
                                + ">>>>size :" + file_size);
                        return (file_size <= MAX_ATTACHMENT_UPLOAD_SIZE);
                    } else {
                        return false;
                    }
                }
            }
        });
        int i;
        if(temp!=null && temp.length>0){
            int length = temp.length;
            for(i=0;i<length;i++){
                // Any non-folder here has already passed the filter, so it is an accepted image
                // and ends the search at once.
                if(!temp[i].isDirectory()){
                    return true;
                }else{
                    // Depth first: each subfolder is searched completely before the entries after
                    // it.
                    if(hasPic(temp[i])){
                        return true;
                    }else{
                        continue;
                    }
                }
            }
            // Reached when every entry was a folder with no accepted image inside.
            return false;
            
        }else{
            return false;
        }
    }
}

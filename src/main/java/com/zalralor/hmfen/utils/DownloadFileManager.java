/*
 * Downloads a manifest file into a directory on external storage and reads it line by line. Each
 * line that splits into five pieces on double quotes becomes a remote resource path and a local
 * file path. Once parsing finishes, work is posted to the UI thread, which starts a background
 * download of every listed resource into the same flat directory and hands the local-path map to
 * the listener. A precache manifest whose name carries a hash segment is checked by MD5 to decide
 * whether to wipe the directory or to skip the downloads. init and setListener must come before
 * DownloadManifest, because the worker uses mActivity and getListener().
 */
package com.zalralor.hmfen.utils;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class DownloadFileManager {
    private static final String TAG = "DownloadFileManager";
    private Activity mActivity;
    /**
     * Base URL that is prefixed to manifest keys with an added "/" and to resource paths with no
     * separator, so sArray[3] paths are expected to start with "/".
     */
    private String mDownloadUrl = "https://m.learn.example";
    private static final String PRECACHE_MANIFEST = "precache-manifest";

    /**
     * Set by the manifest-parsing thread when a file name contains the precache marker and read
     * later by DownloadResources; null means no such entry was seen.
     */
    private String premanifest = null;

    private Listener mListener;

    public interface Listener {
        void onCompleted(HashMap<String, String> result);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void setDownloadUrl(String url) {
        mDownloadUrl = url;
    }

    protected Listener getListener() {
        return mListener;
    }

    /**
     * Stores the activity that the download threads use to post back to the UI thread.
     */
    public boolean init(Activity activity) {
        mActivity = activity;
        return true;
    }

    /**
     * Maps base URL + "/" + manifest key to the remote path; LinkedHashMap keeps manifest order,
     * so resources download in that order.
     */
    private HashMap<String, String> mResourcePaths = new LinkedHashMap<String, String>();
    /**
     * Same keys as mResourcePaths, mapped to the local file path; this map is handed to the
     * listener.
     */
    private HashMap<String, String> mResResults = new LinkedHashMap<String, String>();

    /**
     * The result of createFileDirectory is ignored, so construction continues even if the
     * directory could not be made.
     */
    public DownloadFileManager() {
        createFileDirectory();
    }

    public String getFileDirectory() {
        return android.os.Environment.getExternalStorageDirectory().toString() + "/zalralor/";
    }

    /**
     * mkdir creates only the last path level; true means the directory existed or was created,
     * false means the path is a plain file or creation failed.
     */
    private boolean createFileDirectory() {
        File file = new File(getFileDirectory());
        if (!file.exists()) {           //如果文件夹不存在
            return file.mkdir();     //创建文件夹
        }
        return file.isDirectory();
    }

    /**
     * Flattens a directory tree depth-first into its regular files, recursing into each
     * subdirectory.
     */
    private List<File> getFile(File file) {
        File[] files = file.listFiles();
        List<File> f = new ArrayList<File>();
        for (File file2 : files) {
            if (file2.isFile()) {
                f.add(file2);
            } else {
                f.addAll(getFile(file2));
            }
        }
        return f;
    }

    /**
     * Orders files oldest first by last-modified time; returning the sign avoids narrowing a long
     * difference to int.
     */
    static class ComparatorByLastModified implements Comparator
    {
        public int compare(Object o1, Object o2)
        {
            File file1 = (File)o1;
            File file2 = (File)o2;

            long lastModified1 = file1.lastModified();
            long lastModified2 = file2.lastModified();
            long result = lastModified1-lastModified2;
            if(result>0)return 1;
            else if(result==0)return 0;
            else return -1;
        }

        public boolean equals(Object obj)
        {
            return true;
        }

    }

    /**
     * When the directory holds more than 10 entries, deletes all but the newest 5 and spares any
     * entry named "temp"; with 12 entries, indices 0 to 6 (7 entries) are deleted.
     */
    private void checkFileStorage()
    {
        String fileDir  = getFileDirectory();

        File[] files  = new File(fileDir).listFiles();
        if(null != files && files.length > 10) {

            Arrays.sort(files,new ComparatorByLastModified());
            int length = files.length;
            for (int i = 0 ; i < length -5 ; i++) {
                File f = files[i];
                if(f.getName().compareTo("temp") != 0) {
                    f.delete();
                }
            }
        }
    }

    /**
     * Returns the 32-digit lowercase hex MD5 of the UTF-8 bytes, or null if the algorithm or
     * encoding is unavailable.
     */
    private String stringToMD5(String plainText) {
        byte[] secretBytes = null;
        try {
            secretBytes = MessageDigest.getInstance("MD5").digest(plainText.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        StringBuilder md5code = new StringBuilder(2 * secretBytes.length);
        for (byte b : secretBytes) {
            // Masking maps the signed byte to 0..255, for example (byte)0xF3 = -13 becomes 243 and
            // then "f3"; values below 16 get a leading "0", so 0x0a yields "0a".
            int i = b & 0xff;
            if (i < 0x10) {
                md5code.append("0");
            }
            md5code.append(Integer.toHexString(i));
        }
        return md5code.toString();
    }

    //计算指定文件的MD5值
    private String getMd5String(String fileName) {
        //创建文件
        File file = new File(fileName);
        //构建输入流
        try (FileInputStream in = new FileInputStream(file)) {
            //创建MD5摘要类的对象
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Reads in 1 KB chunks so memory use stays constant, and %032x restores leading zeros
            // that BigInteger drops; on an I/O or algorithm error the method returns an empty
            // string.
            int len = 0;
            //一次读取一KB内容
            byte[] bt = new byte[1024];
            //一直循环，直到读取结束
            while ((len = in.read(bt, 0, 1024)) != -1) {
                //将读取出来的字节加入摘要计算
                digest.update(bt, 0, len);
            }

            //创建BigInteger对象，参数1代表取值为正数
            BigInteger bigInteger = new BigInteger(1, digest.digest());
            //获取16进制的字符串
            String md5 = String.format("%032x", bigInteger);
            //输出MD5值
            Log.d(TAG, md5);

            return md5;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Canonical paths resolve ".." and symlinks, and the trailing separator keeps a sibling such
     * as "zalralor2" from matching the prefix; any I/O error counts as outside.
     */
    private boolean isInFileDirectory(String filePath) {
        try {
            String base = new File(getFileDirectory()).getCanonicalPath() + File.separator;
            return new File(filePath).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns false only when the target path escapes the directory; otherwise it returns true at
     * once, and results arrive later through the listener.
     */
    public boolean DownloadManifest(String url,String fileName) {
        final String filePath = getFileDirectory() + fileName;
        if (!isInFileDirectory(filePath)) {
            return false;
        }
        new Thread(new Runnable() {
            public void run() {
                try {
                    UrlFileHelper urlfilehelper = new UrlFileHelper();
                    boolean b = urlfilehelper.getUrlFile(url, filePath);
                    // A failed manifest download ends the thread quietly, and the listener is
                    // never called.
                    if(!b)return;

                    try (InputStream instream = new FileInputStream(filePath)) {

                        InputStreamReader inputreader = new InputStreamReader(instream);
                        BufferedReader buffreader = new BufferedReader(inputreader);
                        String line = "";
                        //分行读取

                        while ((line = buffreader.readLine()) != null ) {

                            // A line such as "a.js": "/static/a.js", splits into "", a.js, ": ",
                            // /static/a.js and ","; index 1 is the key and index 3 is the remote
                            // path, and lines with any other quote count are ignored.
                            String[] sArray = line.split("\"");

                            if(sArray.length == 5)
                            {

                                String[] patharray = sArray[3].split("/");
                                int length = patharray.length;
                                String fileName = patharray[length-1];

                                // The last four characters are compared to catch ".map" files;
                                // source maps, index.html and service-worker.js are never fetched.
                                String filesuffix = fileName.substring(fileName.length()-4,fileName.length());
                                if(filesuffix.equals(".map"))continue;
                                if(fileName.contains("index.html"))continue;

                                if(fileName.contains("service-worker.js")) continue;

                                if(fileName.contains(PRECACHE_MANIFEST)) {
                                    premanifest = sArray[3];
                                }
                                // Local files are stored flat under the directory by last path
                                // segment, so entries with the same file name in different folders
                                // map to one local file.
                                mResourcePaths.put(mDownloadUrl + "/" + sArray[1],sArray[3]);
                                mResResults.put(mDownloadUrl + "/" + sArray[1],getFileDirectory() + fileName);
                            }

                        }
                    }
                    catch (java.io.FileNotFoundException e) {
                        Log.d("TestFile", "The File doesn't not exist.");
                    } catch (IOException e) {
                        Log.d("TestFile", e.getMessage());
                    }

                    // Runs even when reading the manifest failed; the listener fires as soon as
                    // DownloadResources has started its thread, before any resource has finished
                    // downloading.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DownloadResources();
                            // UI调度
                            getListener().onCompleted(mResResults);
                        }
                    });

                } catch (final Exception ex) {
                    ex.printStackTrace();
                }

            }
        }).start();

        return true;
    }

    /**
     * Deletes children depth-first and removes the given path only when deleteThisPath is set, and
     * a directory only once it is empty; called with false on the storage directory, it empties
     * that directory but keeps it.
     */
    private void deleteFolderFile(String filePath, boolean deleteThisPath) {

        if (!TextUtils.isEmpty(filePath)) {
            try {
                File file = new File(filePath);
                if (file.isDirectory()) {// 处理目录
                    File files[] = file.listFiles();
                    for (int i = 0; i < files.length; i++) {
                        deleteFolderFile(files[i].getAbsolutePath(), true);
                    }
                }
                if (deleteThisPath) {
                    if (!file.isDirectory()) {// 如果是文件，删除
                        file.delete();
                    } else {// 目录
                        if (file.listFiles().length == 0) {// 目录下没有文件或者目录，删除
                            file.delete();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the URL as base + path with no separator; returns true only for a fresh successful
     * download, and false for an existing file, a failure or a path outside the directory.
     */
    private boolean DownloadOneResource(String responsepath) {
        String url = mDownloadUrl +  responsepath;
        String[] patharray = responsepath.split("/");
        int length = patharray.length;
        String filename = patharray[length-1];
        String filePath = getFileDirectory() + filename;
        if (!isInFileDirectory(filePath)) {
            return false;
        }
        // An existing file is never downloaded again whatever its content, so stale files are
        // refreshed only through the directory wipe in DownloadResources.
        boolean exist = new File(filePath).exists();
        if(!exist) {

            UrlFileHelper urlfilehelper = new UrlFileHelper();
            boolean b = urlfilehelper.getUrlFile(url, filePath);

            if (b) {
                Log.d(TAG, "filesize : " + new File(filePath).length() + ",name" + filename);
                return true;
            } else {
                Log.e(TAG, "filesize : " + 0 + ",name" + filename);
            }
        }
        return false;
    }
    /**
     * Does all its work on a worker thread and returns true at once.
     */
    public boolean DownloadResources() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if(premanifest != null) {
                        String[] patharray = premanifest.split("/");
                        int length = patharray.length;
                        String filename = patharray[length-1];
                        // For a name like "precache-manifest.h.js", index 1 is "h", which is
                        // expected to equal the MD5 of the file, and the local name becomes
                        // "precache-manifest.js".
                        String[] manifestarray = filename.split("\\.");

                        String filePath = getFileDirectory() + filename.replace(manifestarray[1] + ".","");
                        if (!isInFileDirectory(filePath)) return;
                        File newfile = new File(filePath);

                        boolean exist = newfile.exists();
                        if(exist)
                        {

                            String curmd5 = getMd5String(filePath);
                            // A matching hash returns early and skips every resource download;
                            // otherwise the directory is emptied, so each resource is fetched
                            // again below.
                            if(curmd5.equals(manifestarray[1])) return ;
                            deleteFolderFile(getFileDirectory(),false);
                        }
                        String url = mDownloadUrl +  premanifest;
                        UrlFileHelper urlfilehelper = new UrlFileHelper();
                        boolean b = urlfilehelper.getUrlFile(url, filePath);

                        if (b) {
                            Log.d(TAG, "filesize : " + newfile.length() + ",name" + filename);
                        } else {
                            Log.e(TAG, "filesize : " + 0 + ",name" + filename);
                        }

                    }

                    // Walks the keys in manifest order; the per-resource results are not
                    // collected.
                    Iterator<String> it = mResourcePaths.keySet().iterator();
                    // 迭代器遍历
                    while (it.hasNext()) {
                        String key = it.next();
                        DownloadOneResource(mResourcePaths.get(key));
                    }

                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                        }
                    });

                } catch (final Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
        return true;
    }

    /**
     * Shared instance created on the first getInstance call; init and setListener must still be
     * called on it before downloads start.
     */
    static DownloadFileManager instance;
    public static DownloadFileManager getInstance(){
        if(null == instance)
        {
            instance = new DownloadFileManager();
        }
        return instance;
    }
    /**
     * Starts the manifest download on the shared instance, so that instance needs init and a
     * listener before this is called.
     */
    public static void startDownloadResources(String url,String fileName)
    {

        DownloadFileManager.getInstance().DownloadManifest(url,fileName);

    }

}

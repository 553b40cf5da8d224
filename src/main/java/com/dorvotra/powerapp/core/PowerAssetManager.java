/*
 * Keeps the html tree under the app's files directory in step with the bundled assets, using
 * html/version.ini as the marker. When the local copy is missing or its text differs, the whole
 * assets html tree is copied over and the bundled app.db archive is extracted, with the splash
 * wait dialog shown meanwhile. Afterwards the base path is pointed at the local copy and run mode
 * 1 is set. Copying needs the context to be the SplashActivity, and it runs on the splash worker
 * thread.
 */
package com.dorvotra.powerapp.core;

import android.content.Context;
import android.content.res.AssetManager;

import com.dorvotra.powerapp.AppDefine;
import com.dorvotra.powerapp.activity.SplashActivity;
import com.dorvotra.powerapp.utils.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * <p>Title: [webapps]</p>
 * <p>Description: [启动时检查本地版本文件与assets版本文件是否一致，
 * 若不一致，那么复制assets中的文件到本地，供运行使用]</p>
 */
public class PowerAssetManager {

    /**
     * 检查目录并读取文件
     *
     * @param context
     */
    public static void checkAppRunDir(Context context) {

        AssetManager am = context.getAssets();
        try {
            InputStream is = am.open("html/version.ini");
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            String assetVer = new String(buffer);

            // getRunDir ends with a slash, so this resolves to files/html/version.ini.
            File runFile = new File(getRunDir(context) + "version.ini");
            // 若文件不存在，则复制
            if (!runFile.exists()) {
                copyApp(context);
            }
            // 否则进行版本检查
            else {
                is = new FileInputStream(runFile);
                buffer = new byte[is.available()];
                is.read(buffer);
                is.close();
                String localVer = new String(buffer);
                // This is plain text equality, not a version ordering. "1.0" against "1.0\n"
                // triggers a copy, and so does an older asset version.
                if (!assetVer.equals(localVer)) {
                    copyApp(context);
                }
            }

            // These two lines run whether or not a copy happened. An IOException above skips them,
            // leaving the base path and run mode unchanged.
            AppDefine.setBasePath("file:" + context.getFilesDir() + "/html/");
            AppDefine.setmRunMode(1);

        } catch (IOException e) {

        }

    }

    /**
     * 复制应用文件到运行目录，并解压db文件
     *
     * @param context
     */
    private static void copyApp(Context context) throws IOException {
        // The context must be a SplashActivity; any other type throws ClassCastException before
        // anything is copied.
        SplashActivity splash = (SplashActivity) context;
        try {
            // The finally block closes the dialog even when copying throws.
            splash.createWaitDlg("");
            // 退出时删除旧db文件
            String fileName = context.getFilesDir().getAbsolutePath() + "/html/app.db";
            File file = new File(fileName);
            // deleteOnExit only registers removal at VM exit. The explicit delete after extraction
            // does the actual cleanup.
            file.deleteOnExit();

            // Copies the assets html tree into files/html, overwriting files of the same name.
            copyToRunDir(context, context.getFilesDir().getAbsolutePath(),
                    "html");
            // 如果db文件存在，则启动解压
            try {
                file = new File(fileName);
                if (file.exists()) {
                    // Extraction and deletion errors are swallowed, so a bad archive does not fail
                    // the whole copy.
                    ZipUtils.decompress(fileName);
                }
                file.delete();
            } catch (Exception es) {
            }
        } finally {
            splash.closeWaitDlg();
        }
    }

    /**
     * 将文件拷贝至运行目录
     *
     * @param context
     * @param baseDir
     * @param subDir
     * @throws IOException
     */
    private static void copyToRunDir(Context context, String baseDir,
                                     String subDir) throws IOException {

        // Example: baseDir ".../files" with subDir "html/js" gives ".../files/html/js".
        String dirName = baseDir + "/" + subDir;

        // 创建目录
        File dirFile = new File(dirName);
        // mkdir creates one level only. This works because parent directories are visited, and so
        // created, before their children.
        dirFile.mkdir();
        AssetManager am = context.getAssets();
        // 遍历子目录
        String[] subFileArray = am.list(subDir);
        for (String name : subFileArray) {
            String fullName = subDir + "/" + name;
            String[] subNameArray = am.list(fullName);
            // An entry with no children is treated as a file and copied, so an empty asset
            // directory ends up as an empty file.
            if (subNameArray.length == 0) {
                copyAssetFileToFiles(context, baseDir, fullName);
            } else {
                copyToRunDir(context, baseDir, fullName);
            }
        }
    }

    /**
     * 拷贝assets文件至应用运行目录
     *
     * @param context
     * @param baseDir
     * @param subDir
     * @throws IOException
     */
    private static void copyAssetFileToFiles(Context context, String baseDir,
                                             String subDir) throws IOException {

        AssetManager am = context.getAssets();
        InputStream is = am.open(subDir);
        byte[] buffer = new byte[is.available()];
        is.read(buffer);
        is.close();
        // The asset's relative path is mirrored under baseDir.
        String fname = baseDir + "/" + subDir;
        File dstFile = new File(fname);
        // createNewFile does nothing if the file already exists, and FileOutputStream then
        // truncates it before writing.
        dstFile.createNewFile();
        FileOutputStream fos = new FileOutputStream(dstFile);
        fos.write(buffer);
        fos.close();
    }

    /**
     * The trailing slash lets callers append a file name directly.
     */
    public static String getRunDir(Context context) {
        return context.getFilesDir() + "/html/";
    }
}

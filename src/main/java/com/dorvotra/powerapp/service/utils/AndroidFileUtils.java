package com.dorvotra.powerapp.service.utils;

import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;

public class AndroidFileUtils {
    /**
     * A VIEW intent for the file with the MIME type of its extension, startable from the
     * application context.
     */
    public static Intent openFile(String filePath) {
        File file = new File(filePath);
        // Lower-cased because the MIME lookup matches lower-case extensions.
        String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString()).toLowerCase();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Required when started from the application context, which has no task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(file), type == null ? "*/*" : type);
        return intent;
    }
}

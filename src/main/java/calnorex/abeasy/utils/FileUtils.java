package calnorex.abeasy.utils;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Media files of the group messages
 */
public class FileUtils {

    /**
     * Writes the bytes to the file at path (making its folder)
     *
     * @return the path, or null when it could not be written
     */
    public static String getFileFromBytes(byte[] bytes, String path) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(bytes);
            return path;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes a thumbnail of the video at videoPath to picPath
     *
     * @return picPath, or null when the video gives no picture
     */
    public static String getVideoPicPath(String videoPath, String picPath) {
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
        if (bitmap == null) {
            return null;
        }
        try (FileOutputStream fos = new FileOutputStream(picPath)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            return picPath;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}

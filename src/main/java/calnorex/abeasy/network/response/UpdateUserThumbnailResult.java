/*
 * Response to an avatar upload; the "file" object is read into UploadedFile, whose JSON key
 * "file_path" gives the stored file's path.
 */
package calnorex.abeasy.network.response;

import com.google.gson.annotations.SerializedName;

public class UpdateUserThumbnailResult extends BaseResult {
    private UploadedFile file;

    public UploadedFile getFile() {
        return file;
    }

    public static class UploadedFile {
        @SerializedName("file_path")
        private String filePath;

        public String getFilePath() {
            return filePath;
        }
    }
}

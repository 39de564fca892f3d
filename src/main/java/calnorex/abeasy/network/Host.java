package calnorex.abeasy.network;

/**
 * 后台地址
 */
public class Host {
    /** 文件地址: RetrieveFile + "/" + 文件路径 */
    public static final String RetrieveFile = "http://api.chatapp.example:6666/files";
}

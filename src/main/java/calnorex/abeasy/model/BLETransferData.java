package calnorex.abeasy.model;

/**
 * What goes over BLE: TYPE "TXT" or "IMG", NAME the sender's nickname, CONTENT the text's or the
 * picture's bytes
 */
public class BLETransferData {
    private String TYPE;
    private String NAME;
    private byte[] CONTENT;

    public String getTYPE() {
        return TYPE;
    }

    public void setTYPE(String TYPE) {
        this.TYPE = TYPE;
    }

    public String getNAME() {
        return NAME;
    }

    public void setNAME(String NAME) {
        this.NAME = NAME;
    }

    public byte[] getCONTENT() {
        return CONTENT;
    }

    public void setCONTENT(byte[] CONTENT) {
        this.CONTENT = CONTENT;
    }
}

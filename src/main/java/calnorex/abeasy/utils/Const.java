package calnorex.abeasy.utils;

public class Const {
    // An account number has this many characters
    public static final int CalnoRexAccountLength = 8;
}

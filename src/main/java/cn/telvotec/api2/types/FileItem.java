package cn.telvotec.api2.types;

/**
 * One file of a file table: its id and its length in bytes.
 */
public class FileItem {
    public long ulFileID;
    public long ulFileLen;
}

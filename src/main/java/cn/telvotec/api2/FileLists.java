package cn.telvotec.api2;

import cn.telvotec.api2.types.FileItem;

import java.util.ArrayList;

/**
 * Holds only public fields with no behaviour, and every list starts out null.
 */
public abstract class FileLists {
    public int fileCount;

    public FileItem currentFile;
    public FileItem parentFile;
    public FileItem selectedFile;
    public FileItem lastFile;
    public ArrayList<FileItem> fileEntries;
    public ArrayList<FileItem> dataEntries;
    public ArrayList<FileItem> recordEntries;
    public ArrayList<FileItem> randomEntries;
    public ArrayList<FileItem> pinEntries;
    public ArrayList<FileItem> certEntries;
    public ArrayList<FileItem> keyEntries;
    public ArrayList<FileItem> signEntries;
    public ArrayList<FileItem> hashEntries;
    public ArrayList<FileItem> cardEntries;
    public ArrayList<FileItem> appEntries;
}

/*
 * Abstract holder with no methods: a selected index, four single FileInfo slots and eleven
 * FileInfo lists, all zero or null by default until assigned.
 */
package cn.telvotec.api2;

import com.cyletra.eid.sdk.data.eiduai.UaiInfo.FileInfo;

import java.util.ArrayList;

public abstract class FileLists {
    public int selectedIndex;

    public FileInfo infoFile;
    public FileInfo lengthFile;
    public FileInfo statusFile;
    public FileInfo flagFile;
    public ArrayList<FileInfo> listA;
    public ArrayList<FileInfo> listB;
    public ArrayList<FileInfo> listC;
    public ArrayList<FileInfo> listD;
    public ArrayList<FileInfo> listE;
    public ArrayList<FileInfo> listF;
    public ArrayList<FileInfo> listG;
    public ArrayList<FileInfo> listH;
    public ArrayList<FileInfo> listI;
    public ArrayList<FileInfo> listJ;
    public ArrayList<FileInfo> listK;
}

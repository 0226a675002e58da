/*
 * Fills the fields inherited from FileLists with a fixed table of file IDs and lengths. There are
 * four single FileInfo entries (infoFile, lengthFile, statusFile and flagFile) and eleven lists,
 * listA to listK. Each list starts with one entry when it is created. Six of them (listB, listC,
 * listG, listH, listI and listK) later get a second entry appended, so in each of those the
 * creation entry comes first. All values are constants set once in this constructor.
 */
package com.cyletra.eid.sdk.card;

import cn.telvotec.api2.FileLists;
import com.cyletra.eid.sdk.data.eiduai.UaiInfo.FileInfo;

import java.util.ArrayList;

/**
 * Fixed IDs and lengths of the card's files.
 */
final class FileInfoTable extends FileLists {
	public FileInfoTable(){
		super();
		selectedIndex = -1;
		
		infoFile = new FileInfo();
		infoFile.ulFileLen = 24;
		infoFile.ulFileID = 0xFFE;

		lengthFile = new FileInfo();
		lengthFile.ulFileID = 0xFFD;
		lengthFile.ulFileLen = 2;
		
		statusFile = new FileInfo();
		statusFile.ulFileID = 0xFFF;
		statusFile.ulFileLen = 360;
		
		flagFile = new FileInfo();
		flagFile.ulFileID = 0X3001;
		flagFile.ulFileLen = 1;
		
		// Each entry is a new FileInfo even though the container variable is reused. Adding one
		// instance to two lists would make an edit through either list change both.
		FileInfo container = new FileInfo();
		listA = new ArrayList<FileInfo>();
		container.ulFileID = 0x1011;
		container.ulFileLen = 1000;
		listA.add(container);
		
		container = new FileInfo();
		listB = new ArrayList<FileInfo>();
		container.ulFileID = 0x1012;
		container.ulFileLen = 332;
		listB.add(container);
		
		container = new FileInfo();
		listC = new ArrayList<FileInfo>();
		container.ulFileID = 0x1013;
		container.ulFileLen = 143;
		listC.add(container);
		
		container = new FileInfo();
		listD = new ArrayList<FileInfo>();
		container.ulFileID = 0x1311;
		container.ulFileLen = 1000;
		listD.add(container);
		
		container = new FileInfo();
		listE = new ArrayList<FileInfo>();
		container.ulFileID = 0x1312;
		container.ulFileLen = 412;
		listE.add(container);
		
		container = new FileInfo();
		listF = new ArrayList<FileInfo>();
		container.ulFileID = 0x1313;
		container.ulFileLen = 175;
		listF.add(container);
		
		container = new FileInfo();
		listG = new ArrayList<FileInfo>();
		container.ulFileID = 0x21D1;
		container.ulFileLen = 1100;
		listG.add(container);
		
		container = new FileInfo();
		listH = new ArrayList<FileInfo>();
		container.ulFileID = 0x21D3;
		container.ulFileLen = 268;
		listH.add(container);
		
		// These appends target lists created above, so each must run after its list's first add;
		// moving one earlier would hit a null list.
		container = new FileInfo();
		container.ulFileID = 0xD0F2;
		container.ulFileLen = 657;
		listB.add(container);
		
		container = new FileInfo();
		container.ulFileID = 0xD0F3;
		container.ulFileLen = 282;
		listC.add(container);
		
		container = new FileInfo();
		listI = new ArrayList<FileInfo>();
		container.ulFileID = 0x1211;
		container.ulFileLen = 1000;
		listI.add(container);
		
		container = new FileInfo();
		listJ = new ArrayList<FileInfo>();
		container.ulFileID = 0x1212;
		container.ulFileLen = 34;
		listJ.add(container);
		
		container = new FileInfo();
		listK = new ArrayList<FileInfo>();
		container.ulFileID = 0x1213;
		container.ulFileLen = 66;
		listK.add(container);
		
		// The same ordering rule applies to these second entries for listG, listH, listI and
		// listK.
		container = new FileInfo();
		container.ulFileID = 0x21F1;
		container.ulFileLen = 1100;
		listG.add(container);
		
		container = new FileInfo();
		container.ulFileID = 0x21F3;
		container.ulFileLen = 268;
		listH.add(container);
		
		container = new FileInfo();
		container.ulFileID = 0x22F1;
		container.ulFileLen = 650;
		listI.add(container);
		
		container = new FileInfo();
		container.ulFileID = 0x22F3;
		container.ulFileLen = 66;
		listK.add(container);
	} 
	
}

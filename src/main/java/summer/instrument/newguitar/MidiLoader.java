package summer.instrument.newguitar;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes one single-note MIDI file per pitch and octave, built from DUMMY_BYTES.
 */
public class MidiLoader {
	
	private Context mCtx;
	// template of a MIDI file that plays a single note; program and pitch are patched in
private final int[] DUMMY_BYTES = {
               0x4D,0x54,0x68,0x64,
               0x00,0x00,0x00,0x06, //chunk length
               0x00,0x01,           //format 1
               0x00,0x02,           //two tracks
               0x00,0xF0,           //division
               0x4D,0x54,0x72,0x6B, //track identifier
               0x00,0x00,0x00,0x13,		//chunk length

               0x00,
               0xFF,0x51,0x03,      //set tempo
               0x07,0xA1,0x20,

               0x00,
               0xFF,0x58,0x04,		//time signature
               0x04,0x02,0x18,0x08,

               0x03,
               0xFF,0x2F,0x00,		//end of track


               0x4D,0x54,0x72,0x6B,	//track identifier
               0x00,0x00,0x00,0x18, //chunk length

               0x00,
               0xF0,
               0x05,
               0x7E,0x7F,0x09,0x01,
               0xF7,

               0x00,
               0xC0,
               0x18,

               0x01,
               0x90,
               0x35, //pitch
               0x64,		//velocity

               0x87,
               0x40,
               0x80,
               0x35, //pitch
               0x40,

               0x00,
               0xFF,0x2F,0x00,	//end of track

           };
	
	public MidiLoader(Context ctx){
		mCtx = ctx;
	}
	
	public void createMidiFiles(int iProgram, int iTune) throws IOException{
		// First note number; with iTune 3 this starts at 40.
		int iPitch = 4+iTune*12;
		String myDir = mCtx.getDir("", Context.MODE_PRIVATE).getAbsolutePath();
		for (int iOct = 1; iOct <= NewActivity.OCTAVE_COUNT; iOct++){
			for(int iN = 0; iN < NewActivity.PITCHES.length; iN++){
				File file = new File(myDir + File.separator+ NewActivity.PITCHES[iN] + iOct + ".mid");
				if(!file.exists())  	file.createNewFile();
				FileOutputStream fos = new FileOutputStream(file);
				// Index 59 is the program-change data byte, and 62 and 67 are the note-on and
				// note-off pitch bytes. The template is patched in place, so it keeps the last
				// values written.
				DUMMY_BYTES[59]= iProgram;
				DUMMY_BYTES[62] = iPitch;
				DUMMY_BYTES[67] = iPitch;
				try {
					for (int i = 0; i< DUMMY_BYTES.length; i++){
						fos.write(DUMMY_BYTES[i]);
					}
				} finally {
					fos.close();
				}
				// Note numbers rise by one per file, in octave-then-pitch order.
				iPitch++;
			}
		}
	}

}

package obtetia;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class FileIO {

	public static FileIO instance = null;
	
	/* Extension of the start image, kept for the names of the frame files */
	private String extension = ".bmp";
	
	/* Returns the singleton instance, creating it on first use */
	public static FileIO getInstance() {
		if(instance == null)
			instance = new FileIO();
		
		return instance;
	}
	
	/* Opens a file input stream */
	public FileInputStream openInputStream(String aFileName) {
	    FileInputStream in = null;
	    try {
		in = new FileInputStream(aFileName);
	    } catch(FileNotFoundException e) {
		e.printStackTrace();
	    }
	    return in;
	}
	
	/* Reads a byte from a previously opened buffered input stream */
	public byte readByte(BufferedInputStream in) {
	    		int b = 0;
	    		try {
				b = in.read();
			} catch (IOException e) {
				System.out.println("I/O error reading byte");
			}
	    		// At end of stream read() gives -1, which casts to (byte)-1.
	    		return (byte)b;
	}
	
	/* Closes a previously opened input stream */
	public void closeInput(FileInputStream in, String fileName) {
	    // openInputStream returns null when the file is missing, so callers may pass its result
	    // straight here.
	    if(in == null)
	    		return;
	    try {
	    		in.close();
		} catch (IOException e) {
			System.out.println("I/O error closing " + fileName);
		}
	}

	/* Opens a file output stream */
	public FileOutputStream openOutputStream(String aFileName) {
	    FileOutputStream out = null;
	    try {
		out = new FileOutputStream(aFileName);
	    } catch(IOException e) {
	    		System.out.println("error accessing file " + aFileName);
		}
	    return out;
	}

	/* Writes a byte to an opened buffered output stream */
	public void writeByte(BufferedOutputStream out, int b) {
	    try {
	    		out.write(b);
		} catch (IOException e) {
			System.out.println("I/O error writing byte");
		}
	}
	
	/* Flushes a previously opened buffered output stream */
	public void flushOutput(BufferedOutputStream out) {
	    try {
	    	out.flush();
	    } catch (IOException e) {
	    	System.out.println("I/O error flushing output");
	    }
	}
	
	/* Closes a previously opened output stream */
	public void closeOutput(FileOutputStream out, String fileName) {
	    if(out == null)
	    		return;
	    try {
	    		out.close();
		} catch (IOException e) {
			System.out.println("I/O error closing " + fileName);
		}
	}

	/* Loads parameters from a file */
	public void loadParameters(String filename,
							    String [] strParameters,
							    String [] strParametersTypes) {
	    	FileInputStream fin = openInputStream(filename);
	    	if(fin == null)
	    		return;
		try {
			// Reads the stream header first; a file not written by saveParameters fails here and
			// leaves every parameter unchanged.
			ObjectInputStream oin = new ObjectInputStream(fin);
		    	for(int parmN = 0; parmN < strParameters.length; parmN ++) {
				try {	    
				    	// Objects must be read in the same order saveParameters wrote them, one
				    	// per parameter.
				    	Object obj = oin.readObject();
					// process
				    	if(strParametersTypes[parmN].equals("File"))
					    	strParameters[parmN] = ((File)obj).getPath();
					else if(strParametersTypes[parmN].equals("Integer"))
						strParameters[parmN] = Integer.toString(((Integer)obj).intValue());
				} catch(IOException e) {
					System.out.println("IO exception");
			    	} catch (ClassNotFoundException e) {
			    		System.out.println("Class not found");
				}
			} 
		} catch(IOException e) {
			System.out.println("IO exception");
	    }
	    closeInput(fin, filename);
	}
	
	/* Saves parameters onto a file */
	public void saveParameters(String filename,
				   String [] strParameters,
			           String [] strParametersTypes) {
		FileOutputStream fout = openOutputStream(filename);
		if(fout == null)
			return;
		try {	    
		    ObjectOutputStream oout = new ObjectOutputStream(fout);
	    		for(int parmN = 0; parmN < strParameters.length; parmN ++) {
			    // process
			    if(strParametersTypes[parmN].equals("File")) {
			    		File fIn = new File(strParameters[parmN]);
			    		oout.writeObject(fIn);
			    } else if(strParametersTypes[parmN].equals("Integer"))
					oout.writeObject(aToi(strParameters[parmN]));
			}
			// Flush the object stream before closing fout, since closing the file stream directly
			// would drop data still buffered in oout.
			oout.flush();
		} catch(IOException e) {
			System.out.println("IO exception");
	    }
	    // close output
	    closeOutput(fout,filename);
	}

	/* Opens a binary file where the frame number is in the format sprintf("%0*d") */
	public FileInputStream openBinaryFile(String path, int iPic, int noDigits) {
		// check that the number does indeed correspond to file naming convention
		int max = 1;
		for(int i = 0; i < noDigits; i ++)
			max *= 10;
		max --;
		// Numbers wider than noDigits cannot match the naming, e.g. noDigits 3 allows at most 999.
		if(iPic > max)
			return null;
		// extract number digits
		char [] picNoChars = new char[noDigits];
		// Fills digits from the right with leading zeros, e.g. iPic 7, noDigits 3 gives "007".
		for(int i = noDigits-1; i >= 0; i --) {
			picNoChars[i] = (char) ('0' + iPic % 10);
			iPic /= 10;
		}
		String picNoString = new String(picNoChars);
		// open file
		return openInputStream(path + picNoString + extension);
	}

	/* Determines whether the number of frames in a binary sequence needs more than 1, 2, 3 or 4 digits,
	 * beginning from 1, to be represented */
	public int getNDigits(JFrame frmParent, String path, int picN) {
		int nDigitsFrom = 4, nDigitsTo = 4, nDigits;
		// get minimal number of digits to represent picN
		if(picN <= 9)
			nDigitsFrom = 1;
		else if(picN <= 99)
			nDigitsFrom = 2;
		else if(picN <= 999)
			nDigitsFrom = 3;
		else if(picN <= 9999)
			nDigitsFrom = 4;
		else {
			// Zero here means no usable width, the same as when no file is found.
			alert(frmParent, "more than 10000 image files!");
			return 0;
		}
		// check all digit combinations until a given filename is found
		for(nDigits = nDigitsFrom; nDigits <= nDigitsTo; nDigits ++) {
			FileInputStream in = openBinaryFile(path, picN, nDigits);
			if(in == null)
				continue;
			else {
				closeInput(in, path + " " + picN);
				return nDigits;
			}
		}
		// if not found, return 0
		return 0;
	}
	
	/* Determines whether a char c is a number */
	private boolean isDigit(char c) {
		return !(c < '0' || c > '9');
	}

	/* Returns the image frame number contained in a file */
	public int getFrameFromFile(String fileName) {
		// find the image index in the fileName
		int len = fileName.length();
		// is it a string shorter than 5 characters
		if(len < 5)
			return 0;
		// does it has the extension other than bmp
		if(!fileName.substring(len-4, len).equalsIgnoreCase(".bmp"))
			return 0;
		// first character must be a digit
		int i = len-5;
		if(!isDigit(fileName.charAt(i)))
			return 0;
		// else we accept to search for the number
		while(i >= 0 && isDigit(fileName.charAt(i)))
			i --;
		i ++;
		try {
			// Digits beyond int range fail to parse and give 0, the same as no frame number.
			return Integer.parseInt(fileName.substring(i,len-4));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/* Returns the path to the directory contained in a filename */
	public String getDirectoryPath(String imagesPath) {
		// find path 
		int end;
		int len = imagesPath.length();
		if(len < 4)
			end = len;
		// does it has the extension other than "bmp"
		else if(!imagesPath.substring(len-4, len).equalsIgnoreCase(".bmp"))
			end = len;
		// digit before extension ?
		else if(!isDigit(imagesPath.charAt(len-5)))
			end = len-4;
		// then we have digits
		else {
			// seek for the last digit in the number string
			end = len-5;
			// Strips the trailing frame number, e.g. "dir/img007.bmp" gives "dir/img".
			while(end >= 0 && isDigit(imagesPath.charAt(end)))
				end --;
			// we stopped on the last non-digit character
			end ++;
		}
		// Side effect: keeps the path's own ".bmp" spelling (e.g. ".BMP") for later openBinaryFile
		// names, so this must run before frame files are opened.
		extension = end < len ? imagesPath.substring(len-4, len) : ".bmp";
		return imagesPath.substring(0, end);
	}
	
	/* Set an alert to pop out on the screen */
	public void alert(JFrame frame, String message) {
	    // Blocks until the single OK button is pressed; the result is ignored.
	    JOptionPane.showConfirmDialog(frame, message, "Alert", JOptionPane.DEFAULT_OPTION);
	}
	
	/* Converts the string to an integer, 0 if it is not a number */
	private Integer aToi(String s)
	{
		try {
	    // decode also accepts hex and octal, e.g. "0x1F" gives 31 and "010" gives 8; a non-number
	    // gives 0.
	    return Integer.decode(s);
		} catch(NumberFormatException e) {
			return 0;
		}
	}
}

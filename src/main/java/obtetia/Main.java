/*
 * Chooses a run mode from the first command-line argument. In GUI mode it shows an ObteTiaFrame,
 * and in command-line mode it fills the frame's start, end, frame-rate and save fields, runs it,
 * then disposes it.
 */
package obtetia;

public class Main {
	
	public final static String GUI_MODE = "-GUI";
	public final static String CMD_MODE = "-CMD";

	/* Prints usage information on stderr */
	private static void printUsage() {
		System.err.println("Error : unknow argument(s)");
		System.err.println("Usage :");
		System.err.println("GUI mode : java -jar obtetia.jar -GUI");
		System.err.println("Command line mode : java -jar obtetia.jar -CMD" +
				   "[start image] [end image] [frame rate] [save target]");
	}
	
	/* Main entry point */
	public static void main(String[] args) {

		// The check is exact and case-sensitive, so no arguments or an unknown flag prints usage
		// before any frame is built.
		if(args.length == 0 || !(args[0].equals(GUI_MODE) || args[0].equals(CMD_MODE))) {
			printUsage();
			return;
		}
		
		if(args.length >= 1) {
			ObteTiaFrame bsf = new ObteTiaFrame("BMP Sequencer");
			
			if(args[0].equals(GUI_MODE)) {
				// go into GUI mode
				bsf.setVisible(true);
			}
			
			if(args[0].equals(CMD_MODE)) {
				// Needs the flag plus exactly four values; any other count prints usage and
				// disposes the unused frame.
				if(args.length == 5) {
					/* Initialize ObteTiaFrame fields */
					bsf.setVisible(true);
					bsf.set(ObteTiaFrame.START_FILE_NAME, args[1]);
					bsf.set(ObteTiaFrame.END_FILE_NAME, args[2]);
					bsf.set(ObteTiaFrame.FRAME_RATE_TEXT, args[3]);
					bsf.set(ObteTiaFrame.SAVE_FILE_NAME, args[4]);
					/* Run the program */
					bsf.run();
					/* Destroy the ObteTiaFrame object */
					bsf.dispose();
				} else {
					printUsage();
					bsf.dispose();
				}
			} 
		}		
	}

}

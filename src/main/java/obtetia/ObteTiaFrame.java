/*
 * Shows a small Swing window whose Action menu gathers four settings, keeps them in the parameter
 * array and starts the BMP-to-AVI conversion. The settings are loaded from obtetia.ini when the
 * window is built and written back at the start of each run. The four index constants address both
 * parameter and the parallel parameterType array. run checks the frame rate, then calls
 * ObteTia.frontEnd on the calling thread with this frame and its progress bar, and reports the
 * outcome.
 */
package obtetia;

import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class ObteTiaFrame extends JFrame {

   private static final long serialVersionUID = 1L;
   public static final int N_PARMS = 4;
   private FileIO file;
   private ObteTia obteTia;
   private JFrame thisFrame;
   private JMenuBar menuBar;
   private JMenu menuAction;
   private JMenuItem menuItemStart;
   private JMenuItem menuItemEnd;
   private JMenuItem menuItemFrameRate;
   private JMenuItem menuItemSave;
   private JMenuItem menuItemRun;
   private JMenuItem menuItemSettings;
   private JMenuItem menuItemQuit;
   private JMenu menuHelp;
   private JMenuItem menuItemAbout;
   private JProgressBar progressBar;
   public static final int START_FILE_NAME = 0;
   public static final int END_FILE_NAME = 1;
   public static final int FRAME_RATE_TEXT = 2;
   public static final int SAVE_FILE_NAME = 3;
   /**
    * Type of each parameter entry, handed to FileIO when loading and saving.
    */
   private String[] parameterType = { "File", "File", "Integer", "File" };
   private String parameter[];


   public ObteTiaFrame(String title)
   {
      file = FileIO.getInstance();
      obteTia = ObteTia.getInstance();
      thisFrame = this;
      parameter = new String[N_PARMS];
      // Entries start as "" before loading, so isNumber and the dialogs see strings rather than
      // null.
      for (int i = 0; i < N_PARMS; ++i)
         parameter[i] = "";
      file.loadParameters("obtetia.ini", parameter, parameterType);
      // If the system look and feel cannot be set, the exception is dropped and the default stays.
      try {
         UIManager.setLookAndFeel(
            UIManager.getSystemLookAndFeelClassName());
      }
      catch(InstantiationException | ClassNotFoundException |
            UnsupportedLookAndFeelException | IllegalAccessException e) {
      }
      setTitle(title);
      setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

      menuBar = new JMenuBar();

      // Action menu
      menuAction = new JMenu("Action");
      menuBar.add(menuAction);
      menuItemStart = new JMenuItem("Start");
      menuItemStart.addActionListener(new StartMenuListener());
      menuAction.add(menuItemStart);
      menuItemEnd = new JMenuItem("End");
      menuItemEnd.addActionListener(new EndMenuListener());
      menuAction.add(menuItemEnd);
      menuItemFrameRate = new JMenuItem("Frame Rate");
      menuItemFrameRate.addActionListener(new FrameRateMenuListener());
      menuAction.add(menuItemFrameRate);
      menuItemSave = new JMenuItem("Save");
      menuItemSave.addActionListener(new SaveMenuListener());
      menuAction.add(menuItemSave);
      menuItemRun = new JMenuItem("Run");
      menuItemRun.addActionListener(new RunMenuListener());
      menuAction.add(menuItemRun);
      menuItemSettings = new JMenuItem("Settings");
      menuItemSettings.addActionListener(new SettingsMenuListener());
      menuAction.add(menuItemSettings);
      menuItemQuit = new JMenuItem("Quit");
      menuItemQuit.addActionListener(new QuitMenuListener());
      menuAction.add(menuItemQuit);

      // Help menu
      menuHelp = new JMenu("Help");
      menuBar.add(menuHelp);
      menuItemAbout = new JMenuItem("About");
      menuItemAbout.addActionListener(new AboutMenuListener());
      menuHelp.add(menuItemAbout);

      // ProgressBar
      setJMenuBar(menuBar);
      progressBar = new JProgressBar(0, 100);
      getContentPane().setLayout(new FlowLayout());
      getContentPane().add(progressBar);
      pack();
      // Applied after pack, so the window is 160 by 80 pixels rather than its packed size.
      setBounds(100, 100, 160, 80);
      setResizable(false);
   }

   class StartMenuListener implements ActionListener {
      public void actionPerformed(ActionEvent e) {
         fileChooserParameter(START_FILE_NAME);
      } 
   }

   class EndMenuListener implements ActionListener {
      public void actionPerformed(ActionEvent e) {
         fileChooserParameter(END_FILE_NAME);
      } 
   }

   class FrameRateMenuListener implements ActionListener {
      public void actionPerformed(ActionEvent e) {
         // A cancelled dialog returns null, stored as "". An empty rate passes isNumber, but aToi
         // makes it 0, so Run rejects it as out of range.
         parameter[FRAME_RATE_TEXT] = JOptionPane.showInputDialog(thisFrame,
            "Enter Frame Rate", "Frame Rate", JOptionPane.PLAIN_MESSAGE);
         if (parameter[FRAME_RATE_TEXT] == null)
            parameter[FRAME_RATE_TEXT] = "";
      } 
   }

   class SaveMenuListener implements ActionListener {
      public void actionPerformed(ActionEvent e) {
         fileChooserParameter(SAVE_FILE_NAME);
      } 
   }

   class RunMenuListener implements ActionListener {
      public void actionPerformed(ActionEvent e) {
         run();
      } 
   }

   class SettingsMenuListener implements ActionListener {
      public void actionPerformed(ActionEvent e) {
         JOptionPane.showConfirmDialog(thisFrame,
            "start:\n   " + parameter[START_FILE_NAME] + "\n" +
                "end:\n   " + parameter[END_FILE_NAME] + "\n" +
                "frame rate:\n   " + parameter[FRAME_RATE_TEXT] + "\n" +
                "save:\n   " + parameter[SAVE_FILE_NAME], "Settings",
                JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE);
      } 
   }

   class QuitMenuListener implements ActionListener {
      public void actionPerformed(ActionEvent e) {
         // Only run() writes settings to obtetia.ini, so changes made since the last run are lost
         // here.
         System.exit(0);
      } 
   }

   class AboutMenuListener implements ActionListener {
      public void actionPerformed(ActionEvent e) {
         JOptionPane.showConfirmDialog(thisFrame, "Version 1.03\n" +
            "Author Jane Doe\n" + "jane.doe@mail.example", "About",
            JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE);
      } 
   }

   /**
    * Starts at the current value and returns the chosen path, or "" when the dialog is not
    * approved; the open dialog also serves the save target.
    */
   private String fileChooser(String fileName)
   {
      JFileChooser fileChooser = new JFileChooser(fileName);
      int returnVal = fileChooser.showOpenDialog(this);
      if (returnVal == JFileChooser.APPROVE_OPTION)
         return fileChooser.getSelectedFile().getPath();
      else
         return "";
   }

   public void set(int param, String value)
   {
      // param must be one of the four index constants; there is no range check.
      parameter[param] = value;
   }

   /**
    * The conversion runs inside the menu's event handler, so the window takes no other input until
    * frontEnd returns. Settings are saved first and persist whatever the outcome. Any non-zero ret
    * shows Unsuccessful, and the bar is reset for the next run.
    */
   public void run()
   {
      if (validFrameRate(parameter[FRAME_RATE_TEXT])) {
         file.saveParameters("obtetia.ini", parameter, parameterType);
         Graphics graphics = getGraphics();
         paint(graphics);
         int ret = obteTia.frontEnd(parameter[START_FILE_NAME],
                                   parameter[END_FILE_NAME],
                                   aToi(parameter[FRAME_RATE_TEXT]),
                                   parameter[SAVE_FILE_NAME], thisFrame,
                                   progressBar);
         Toolkit.getDefaultToolkit().beep();
         if (ret == 0)
            file.alert(thisFrame, "Done");
         else
            file.alert(thisFrame, "Unsuccessful");
         progressBar.setValue(0);
      }
   }

   private void fileChooserParameter(int param)
   {
      // An empty result keeps the previous value, so cancelling never clears a setting.
      String fileName = fileChooser(parameter[param]);
      if ( ! fileName.equals(""))
         parameter[param] = fileName;
   }

   /**
    * Text that parseInt rejects, such as "" or 99999999999 (beyond int range), becomes 0, which
    * validFrameRate then rejects.
    */
   private int aToi(String string)
   {
      int i;
      try {
         i = Integer.parseInt(string);
      }
      catch (NumberFormatException e) {
         i = 0;
      }
      return i;
   }

   /**
    * True for an empty string, since the loop never runs; a sign or space makes it false.
    */
   public boolean isNumber(String string)
   {
      int length = string.length();
      for (int i = 0; i < length; ++i)
         if ( ! Character.isDigit(string.charAt(i)))
            return false;
      return true;
   }

   /**
    * Accepts 2 to 30 inclusive: "25" passes, "1" and "45" fail the range, "2x" fails as
    * non-numeric. Each rejection alerts and run then does nothing.
    */
   public boolean validFrameRate(String frameRate)
   {
      if ( ! isNumber(frameRate)) {
         file.alert(this, "Frame rate not numeric");
         return false;
      }
      int n = aToi(frameRate);
      if (n < 2 || n > 30) {
         file.alert(this, "Frame rate not 2 .. 30");
         return false;
      }
      return true;
   }
}

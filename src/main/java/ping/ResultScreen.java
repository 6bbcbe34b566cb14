package ping;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class ResultScreen extends Form implements CommandListener {

	public ResultScreen() {
		super("Vysledek");
        // Placeholder item, so the form has content before the first showResult.
        append("");

        addCommand(new Command("Zpet", Command.OK, 0));
        addCommand(new Command("Opakovat", Command.OK, 0));

	}


  /**
   * Replaces the title and text and displays the form; it is used both for the connecting message
   * and for the final result.
   */
  public void showResult(String text, String title){
	try {

		setTitle(title);
        for ( int i = 0 ; i < size() ; i++ ) {
        	delete(i);
        }
		append(text);

        Display.getDisplay(MIDletPing.midlet).setCurrent(this);
        setCommandListener(this);
	}
	catch(Exception e) {
       // On any failure an alert with the exception message shows for 3 seconds, then this form
       // returns.
       final    Alert alert = new Alert("Chyba zobrazeni: " + e.getMessage());
        alert.setTimeout(3000);
        Display.getDisplay(MIDletPing.midlet).setCurrent(alert, this);


	}
  }


  public void commandAction(Command c, Displayable d) {

	  // Both commands have type OK, so they are told apart by label.
	  if(c.getLabel().equals("Zpet")){

         Display.getDisplay(MIDletPing.midlet).setCurrent(MIDletPing.serverList);
         this.setCommandListener(MIDletPing.serverList);

     }

	  if(c.getLabel().equals("Opakovat")){
         MIDletPing.serverList.pingSelected();
       }


  }


}

/*
 * Provides one form, with a single text field, for both adding a server address and editing one.
 * showAdd and showEdit set the mode, label and text, then display the form and take its commands.
 * commandAction uses the mode to either append the text to ServerList or replace its selected
 * entry, then returns to the list.
 */
package ping;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class EditScreen extends Form implements CommandListener {

    /**
     * 0 means add and 1 means edit; commandAction reads it on Save, so the form must be opened
     * through showAdd or showEdit.
     */
    int mode = 0;

	public EditScreen() {
		super("Editace");
        // The text field is item 0, the only item, which every get(0) cast below depends on; input
        // is limited to 50 characters.
        append(new TextField("", "", 50, TextField.ANY));

		addCommand(new Command("Ulozit", Command.OK, 0));
        addCommand(new Command("Storno", Command.CANCEL, 0));

	}


  public void showAdd(String addr){
	mode = 0;
	((TextField)get(0)).setLabel("Novy server:");
	((TextField)get(0)).setString(addr);
	Display.getDisplay(MIDletPing.midlet).setCurrent(this);
	// The listener is set again on each show because commandAction hands it to serverList on
	// leaving.
	setCommandListener(this);

  }

   public void showEdit(String addr){
	mode = 1;
	((TextField)get(0)).setLabel("Editace serveru:");
	((TextField)get(0)).setString(addr);
	Display.getDisplay(MIDletPing.midlet).setCurrent(this);
	setCommandListener(this);

  }


  public void commandAction(Command c, Displayable d) {

	  if(c.getCommandType() == Command.CANCEL){
     	  	Display.getDisplay(MIDletPing.midlet).setCurrent(MIDletPing.serverList);
            this.setCommandListener(MIDletPing.serverList);

   	    }

	  // Save appends the text as a new entry in add mode; in edit mode updateSelected ignores it
	  // when the header row 0 is selected.
	  if(c.getCommandType() == Command.OK && mode == 0){
          MIDletPing.serverList.addServer(((TextField)get(0)).getString());
	      Display.getDisplay(MIDletPing.midlet).setCurrent(MIDletPing.serverList);
          this.setCommandListener(MIDletPing.serverList);
   	    }
   	   	
		if(c.getCommandType() == Command.OK && mode == 1){
          MIDletPing.serverList.updateSelected(((TextField)get(0)).getString());
	      Display.getDisplay(MIDletPing.midlet).setCurrent(MIDletPing.serverList);
          this.setCommandListener(MIDletPing.serverList);
   	    }
   	  }
}

/*
 * Builds and handles two LCDUI forms shown instead of the game canvas: a sound on/off settings
 * form when game.state is 4 and a name-entry form when it is 6. showScreen builds the form for the
 * current state and registers this object as its listener. commandAction then dispatches on the
 * same state, so game.state must not change between the two calls. Both handlers put the game
 * canvas back on the display, set game.nextState, and drop the form's fields and the shared
 * instance so the next getInstance builds a fresh object.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class DialogScreen implements CommandListener {

       GameContext game;
       /**
        * Shared object handed out by getInstance; releaseForm sets it back to null, so a later
        * call creates a new DialogScreen.
        */
       static DialogScreen instance = null;
       public Form form;
       Command backCommand;
       Command okCommand;
       ChoiceGroup soundChoice = null;
       TextField nameField;

       public DialogScreen(GameContext game) {
               this.game = game;
       }

       /**
        * Lazily creates the shared instance; once one exists the game argument is ignored.
        */
       public static DialogScreen getInstance(GameContext game) {
               if (instance == null) {
                       instance = new DialogScreen(game);
               }
               return instance;
       }

       public void showScreen() {
               // A new back command is created on every call and attached to whichever form the
               // switch builds below.
               backCommand = new Command("返回", Command.SCREEN, 1);
               switch (game.state) {
                       case 4:

                               buildSettingsForm();
                               break;
                       case 6:

                               buildNameForm();
                               break;
               }

               // Added after the switch so both forms carry it: the settings handler reacts to it
               // explicitly, while the name handler treats any command other than ok as skipping
               // the save.
               form.addCommand(backCommand);

               form.setCommandListener(this);

       }

       void buildNameForm() {
               form = new Form("恭喜您榜上有名");

               okCommand = new Command("确定", Command.SCREEN, 1);

               // Holds at most 10 characters and starts empty; handleNameCommand trims the text
               // and uses a default name when nothing is left.
               nameField = new TextField("姓名", "",
                       10, TextField.INITIAL_CAPS_WORD);
               form.append(nameField);
               form.addCommand(okCommand);

       }

       void buildSettingsForm() {
               form = new Form("游戏设置");

               okCommand = new Command("确定", Command.SCREEN, 1);

               soundChoice = new ChoiceGroup("声音开关",
                       ChoiceGroup.EXCLUSIVE);

               soundChoice.append("开", null);
               soundChoice.append("关", null);

               // Preselects the current setting with index 0 meaning on and 1 meaning off, the
               // same mapping handleSettingsCommand reads back.
               if (game.midlet.soundEnabled) {
                       soundChoice.setSelectedIndex(0, true);
               } else {
                       soundChoice.setSelectedIndex(1, true);
               }

               form.append(soundChoice);

               form.addCommand(okCommand);

       }

       public void commandAction(Command c, Displayable d) {
               switch (game.state) {
                       case 4:
                               handleSettingsCommand(c, d);
                               break;
                       case 6:
                               handleNameCommand(c, d);
                               break;
               }
       }

       /**
        * On ok, saves the trimmed name with game.score; any other command skips saving. Either way
        * the form is released, the canvas shown again and nextState set to 3, the high-score
        * screen.
        */
       void handleNameCommand(Command c, Displayable d) {
               if (c.equals(okCommand)) {
                       String s = nameField.getString().trim();
                       if (s.length() == 0) {
                               // A blank or all-space entry becomes the fixed name "3GP" so a
                               // score is never saved without a name.
                               s = "3GP";
                       }
                       GameMidlet.saveScore(s, game.score);

               }
               releaseForm();
               game.midlet.display.setCurrent(game);

               game.nextState = 3;
       }

       /**
        * Ok applies the chosen index to GameMidlet.setSound and midlet.soundEnabled together; back
        * leaves the setting as it was. Both return to state 1, the main menu, and any other
        * command leaves the form on screen.
        */
       void handleSettingsCommand(Command c, Displayable d) {
               int sel = 0;
               if (c.equals(okCommand)) {
                       sel = soundChoice.getSelectedIndex();
                       if (sel == 0) {
                               GameMidlet.setSound(true);
                               game.midlet.soundEnabled = true;

                       } else {
                               GameMidlet.setSound(false);
                               game.midlet.soundEnabled = false;
                       }

                       releaseForm();

                       game.midlet.display.setCurrent(game);

                       game.nextState = 1;

               } else if (c.equals(backCommand)) {

                       releaseForm();

                       game.midlet.display.setCurrent(game);

                       game.nextState = 1;
               }
       }

       /**
        * Chooses which fields to drop from game.state, so it has to run while the dialog's state
        * is still current; the handlers call it before they set nextState.
        */
       private void releaseForm() {

               switch (game.state) {
                       case 4:

                               clearSettingsFields();
                               break;
                       case 6:

                               clearNameFields();
                               break;
               }

               instance = null;
       }

       private void clearNameFields() {

               okCommand = null;
               nameField = null;
       }

       private void clearSettingsFields() {
               okCommand = null;

               soundChoice = null;
       }

}

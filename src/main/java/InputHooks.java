import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

// the soft keys as commands, for phones that give them to commands instead of keyPressed
public class InputHooks implements CommandListener {
	private static Command softA = new Command(" ", Command.OK, 1);
	private static Command softB = new Command(" ", Command.BACK, 1);

	public static void install(GameCanvas canvas) {
		canvas.addCommand(softA);
		canvas.addCommand(softB);
		canvas.setCommandListener(new InputHooks());
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == softA) {
			GameCanvas.keyStates[GameCanvas.keySoftA] = true;
		} else {
			GameCanvas.keyStates[GameCanvas.keySoftB] = true;
		}
	}
}

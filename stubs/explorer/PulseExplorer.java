/*
 * Stand-in for Pulse Explorer, the desktop program that manages a blueprint, which cannot be had
 * here. Run as: java stubs/explorer/PulseExplorer.java <blueprint id>. It records what it was
 * asked to manage as a line "managing <id>" in pulse-explorer.log in its working folder.
 */
import java.io.FileWriter;
import java.io.PrintWriter;

public class PulseExplorer {

	public static void main(String[] args) throws Exception {
		try (PrintWriter out = new PrintWriter(new FileWriter("pulse-explorer.log", true))) {
			out.println("managing " + String.join(" ", args));
		}
	}
}

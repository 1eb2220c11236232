package ca.solreno.scan.obd.commands;

import com.github.pires.obd.commands.ObdCommand;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/*
 * A class to send multiple commands one after another to the OBD device.
 */
public class ObdMultiCommand {

    /**
     * Run in insertion order. Duplicates are allowed, and remove drops only the first equal entry.
     */
    private ArrayList<ObdCommand> commands = new ArrayList<ObdCommand>();

    /**
     * @param command a {@link ObdCommand} object.
     */
    public void add(ObdCommand command) {
        commands.add(command);
    }

    /**
     * @param command a {@link ObdCommand} object.
     */
    public void remove(ObdCommand command) {
        commands.remove(command);
    }

    /**
     * @throws java.io.IOException                  if any.
     * @throws java.lang.InterruptedException       if any.
     */
    public void sendCommands(InputStream in, OutputStream out)
            throws IOException, InterruptedException {
        // The first command that throws stops the loop, and the remaining commands are not run.
        for (ObdCommand command : commands)
            command.run(in, out);
    }

    /**
     * <p>getFormattedResult.</p>
     *
     * @return the formatted results of all commands, each followed by a comma.
     */
    public String getFormattedResult() {
        StringBuilder res = new StringBuilder();
        for (ObdCommand command : commands) {
            res.append(command.getFormattedResult());
            // The last result also gets a comma, and an empty list gives "".
            res.append(",");
        }
        return res.toString();
    }
}

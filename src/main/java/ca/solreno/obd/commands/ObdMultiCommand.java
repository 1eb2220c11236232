/*
 * Keeps an ordered list of OBD commands, runs them one by one over the same streams, and joins
 * their formatted results.
 */
package ca.solreno.obd.commands;

import com.github.pires.obd.commands.ObdCommand;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 *
 * Used to send multiple commands at once.
 *
 */
public class ObdMultiCommand {

    /**
     * Insertion order sets both send order and result order, and duplicates are allowed.
     */
    private ArrayList<ObdCommand> commands = new ArrayList<ObdCommand>();

    public void add(ObdCommand command) {
        commands.add(command);
    }

    public void remove(ObdCommand command) {
        commands.remove(command);
    }

    public void sendCommands(InputStream in, OutputStream out) throws IOException, InterruptedException {
        // If a command throws, the later commands are not run.
        for (ObdCommand cmd : commands) {
            cmd.run(in, out);
        }
    }

    public String getFormattedResult(){
        StringBuilder res = new StringBuilder();
        for (ObdCommand cmd : commands) {
            // Each result gets a trailing comma, so results "A" and "B" give "A,B,", and an empty
            // list gives "".
            res.append(cmd.getFormattedResult()).append(",");
        }
        return res.toString();
    }
}

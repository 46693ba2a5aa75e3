/*
 * The start command: the host's part, the phone around the app. It boots the app from its
 * launcher activity with the smoker stand-in switched on, then takes a person's input from stdin,
 * one line each, until the input ends. The README's start command runs it; its name keeps it out
 * of the normal test run.
 *
 *   click <id name or text>          tap a view, dialogs included
 *   type <id name> <text>            type text into a view; into a search box, then search
 *   row [list id] <n>                pick row n (from 0) of a list, scrolled to it
 *   swipe [list id] <n> <item text>  swipe row n and pick its menu item
 *   drag <id name> <x1> <y1> <x2> <y2>  drag a finger across a view; points are fractions of its size
 *   photo                            the camera or gallery the app opened hands back a picture
 *   back                             press back
 *   allow | deny                     answer the permission request
 *   bluetooth on|off                 the phone's Bluetooth
 *   background | foreground          send the app to the background and bring it back
 *   wait <seconds>                   let time pass
 *   smoker pin <n> | door open|shut | wood empty|full | code <hex> | cook|probe1|probe2 <temp>
 *   smoker classic|ble|off           switch the smoker to classic Bluetooth, to BLE, or off
 *   show                             print what the screen shows, each dialog once, the status
 *                                    bar, the files in Documents, and a screen outside the app
 *   shot <file.png>                  save a PNG of the screen
 */
package standin;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmokerLauncher {

    /** Straight to the terminal, past the test runner's capture of System.out. */
    final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true);

    @Test
    public void run() throws Exception {
        // The test runner's own notes stay out of what the screen shows.
        System.setOut(new PrintStream(OutputStream.nullOutputStream()));
        System.setErr(System.out);
        Phone phone = new Phone();
        phone.start();
        phone.waitFor(0);
        out.println("the app started; smoker \"" + SmokerDevice.NAME + "\" is on (classic Bluetooth)");
        out.print(phone.screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            out.println("> " + line);
            try {
                out.println(perform(phone, line));
            } catch (RuntimeException e) {
                out.println("failed: " + e);
            }
        }
        phone.close();
    }

    String perform(Phone phone, String line) throws Exception {
        String[] words = line.split("\\s+");
        String rest = line.substring(words[0].length()).trim();
        switch (words[0]) {
            case "click":
                return phone.click(rest) ? "ok" : "no such view: " + rest;
            case "type":
                return phone.type(words[1], rest.substring(words[1].length()).trim()) ? "ok" : "no such text view: " + words[1];
            case "row":
                return phone.pickRow(words.length > 2 ? words[1] : null, Integer.parseInt(words[words.length - 1]))
                        ? "ok" : "no such row";
            case "swipe": {
                boolean named = !words[1].matches("\\d+");
                int at = named ? 2 : 1;
                String item = String.join(" ", java.util.Arrays.copyOfRange(words, at + 1, words.length));
                return phone.swipeRow(named ? words[1] : null, Integer.parseInt(words[at]), item) ? "ok" : "no such row or item";
            }
            case "drag":
                return phone.drag(words[1], Float.parseFloat(words[2]), Float.parseFloat(words[3]),
                        Float.parseFloat(words[4]), Float.parseFloat(words[5])) ? "ok" : "no such view shown";
            case "photo":
                return phone.photo() ? "ok" : "no camera or gallery open";
            case "back":
                phone.back();
                return "ok";
            case "allow":
            case "deny":
                return phone.answerPermissions(words[0].equals("allow")) ? "ok" : "no permission request";
            case "bluetooth":
                phone.bluetooth(words[1].equals("on"));
                return "ok";
            case "background":
                phone.background();
                return "ok";
            case "foreground":
                phone.foreground();
                return "ok";
            case "wait":
                phone.waitFor((long) (Double.parseDouble(words[1]) * 1000));
                return "ok";
            case "smoker":
                return smoker(phone.smoker, words);
            case "show":
                return phone.screen();
            case "shot":
                phone.screenshot(words[1]);
                return "saved " + words[1];
            default:
                return "unknown command: " + words[0];
        }
    }

    static String smoker(SmokerDevice smoker, String[] words) {
        switch (words[1]) {
            case "pin":
                smoker.setPin(Integer.parseInt(words[2]));
                break;
            case "door":
                smoker.setDoor(words[2].equals("open") ? 1 : 0);
                break;
            case "wood":
                smoker.setWood(words[2].equals("empty") ? 1 : 0);
                break;
            case "code":
                smoker.setMalfunction(Integer.parseInt(words[2].replace("0x", ""), 16));
                break;
            case "cook":
                smoker.setReading(0, Integer.parseInt(words[2]));
                break;
            case "probe1":
                smoker.setReading(1, Integer.parseInt(words[2]));
                break;
            case "probe2":
                smoker.setReading(2, Integer.parseInt(words[2]));
                break;
            case "classic":
                smoker.setMode(SmokerDevice.Mode.CLASSIC);
                break;
            case "ble":
                smoker.setMode(SmokerDevice.Mode.BLE);
                break;
            case "off":
                smoker.setMode(SmokerDevice.Mode.OFF);
                break;
            default:
                return "unknown smoker setting: " + words[1];
        }
        return "ok";
    }
}

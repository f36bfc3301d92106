package unnamed;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

import welviZo.UTMmidlet;

/**
 * Test helper: starts welviZo.UTMmidlet in MicroEmulator headless as the README's start command
 * does (device properties, JSR-75 file system, a GPS track of the given fix lines, a record store
 * on file), and drives its screens through commands and keys as a user would.
 */
final class Phone {

    static final File HOME = new File("target/phone").getAbsoluteFile();
    static final File PHOTOS = new File(HOME, ".microemulator/filesystem/Photos");
    static UTMmidlet midlet;
    static File track;

    /** A first start on a new phone: empty record store and photos folder. */
    static UTMmidlet start(String... fixes) throws IOException {
        exit();
        if (HOME.exists()) {
            try (Stream<Path> files = Files.walk(HOME.toPath())) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        PHOTOS.mkdirs();
        track = new File(HOME, "track" + System.nanoTime() + ".txt");
        Files.write(track.toPath(), String.join("\n", fixes).getBytes("UTF-8"));
        System.setProperty("microedition.location.version", "1.0");
        return restart();
    }

    /** Starts the MIDlet again on the same phone. */
    static UTMmidlet restart() {
        System.setProperty("user.home", HOME.getPath());
        System.setProperty("fileconn.dir.photos", "file:///Photos/");
        System.setProperty("location.track", track.getPath());
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "--impl",
                "org.microemu.cldc.file.FileSystem", "--propertiesjad", "UTMmidlet.jad", "welviZo.UTMmidlet"});
        midlet = (UTMmidlet) MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    /** Exit from the menu, if a MIDlet runs. */
    static void exit() {
        if (running()) midlet.exitRequest();
        midlet = null;
    }

    /** False once the MIDlet has ended. */
    static boolean running() {
        return midlet != null && MIDletBridge.getMIDletContext(midlet) != null;
    }

    /** Runs r on the emulator's event thread, where keys, commands and paints are handled. */
    static void onEventThread(Runnable r) {
        if (!running()) {
            r.run();
            return;
        }
        java.util.concurrent.FutureTask<Object> task = new java.util.concurrent.FutureTask<>(r, null);
        javax.microedition.lcdui.Display.getDisplay(midlet).callSerially(task);
        try {
            task.get(10, java.util.concurrent.TimeUnit.SECONDS);
            // a screen change the task made is shown by an event of its own: let it run too
            if (running()) javax.microedition.lcdui.Display.getDisplay(midlet).callSerially(() -> { });
            Thread.sleep(50);
        } catch (Exception e) {
            Thread.getAllStackTraces().forEach((t, st) -> { System.out.println("DBG " + t); for (StackTraceElement x : st) System.out.println("DBG    " + x); });
            throw new AssertionError(e);
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /** Waits up to 10 s for a screen of the given class to be current. */
    static <T> T await(Class<T> type) throws InterruptedException {
        for (int i = 0; i < 100 && !type.isInstance(current()); i++) Thread.sleep(100);
        if (!type.isInstance(current())) throw new AssertionError("not " + type.getSimpleName() + ": " + current());
        return type.cast(current());
    }

    /** Waits up to 10 s for the current screen to show this text. */
    static String awaitText(String part) throws InterruptedException {
        String text = "";
        for (int i = 0; i < 100 && !(text = text(current())).contains(part); i++) Thread.sleep(100);
        if (!text.contains(part)) throw new AssertionError("no \"" + part + "\" in " + text);
        return text;
    }

    /** The labels of the screen's commands, read on the event thread that changes them. */
    static String commands(Displayable d) {
        StringBuilder s = new StringBuilder();
        onEventThread(() -> {
            try {
                Method m = Displayable.class.getDeclaredMethod("getCommands");
                m.setAccessible(true);
                for (Object c : (java.util.Vector<?>) m.invoke(d)) s.append('[').append(((Command) c).getLabel()).append(']');
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        return s.toString();
    }

    /** Fires the command with this label on the current screen, as a soft key would. */
    static void command(String label) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        for (int i = 0; i < 50; i++, Thread.sleep(100)) {
            Displayable d = current();
            for (Object c : (java.util.Vector<?>) m.invoke(d)) {
                if (((Command) c).getLabel().equals(label)) {
                    onEventThread(() -> display().commandAction((Command) c, d));
                    return;
                }
            }
        }
        throw new AssertionError("no command " + label + " on " + text(current()));
    }

    /** Selects an entry of the current list and fires its select command. */
    static void select(int index) throws Exception {
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) current();
        list.setSelectedIndex(index, true);
        java.lang.reflect.Field f = javax.microedition.lcdui.List.class.getDeclaredField("selCommand");
        f.setAccessible(true);
        Command select = (Command) f.get(list);
        onEventThread(() -> display().commandAction(select, list));
    }

    static void key(int keyCode) {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        onEventThread(() -> { });
    }

    /** Dismisses the alert on screen, as its Done key does. */
    static String dismiss() {
        Alert alert = (Alert) current();
        onEventThread(() -> display().commandAction(Alert.DISMISS_COMMAND, alert));
        return alert.getString();
    }

    /** Types into the field with this label on the current form. */
    static void type(String label, String value) {
        Form form = (Form) current();
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            if (item instanceof TextField && label.equals(item.getLabel())) {
                ((TextField) item).setString(value);
                return;
            }
        }
        throw new AssertionError("no field " + label + " in " + text(form));
    }

    /** What a screen shows: its title, an alert's text, a list's entries or a form's items. */
    static String text(Displayable d) {
        StringBuilder s = new StringBuilder(d == null ? "" : d.getTitle() + "\n");
        if (d != null) s.append(commands(d)).append('\n');
        if (d instanceof Alert) s.append(((Alert) d).getString());
        if (d instanceof javax.microedition.lcdui.List) {
            javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) d;
            for (int i = 0; i < list.size(); i++) s.append(list.getString(i)).append('\n');
        }
        if (d instanceof Form) {
            Form form = (Form) d;
            for (int i = 0; i < form.size(); i++) {
                Item item = form.get(i);
                if (item.getLabel() != null) s.append(item.getLabel()).append(' ');
                if (item instanceof StringItem) s.append(((StringItem) item).getText());
                if (item instanceof TextField) s.append(((TextField) item).getString());
                s.append('\n');
            }
        }
        if (d instanceof MainCanvas) s.append(String.join("\n", paint((MainCanvas) d)));
        return s.toString();
    }

    /** The strings the canvas draws when painted now. */
    static List<String> paint(MainCanvas canvas) {
        final List<String> texts = new ArrayList<>();
        J2SEMutableImage image = new J2SEMutableImage(canvas.getWidth(), canvas.getHeight());
        Graphics g = new J2SEDisplayGraphics((java.awt.Graphics2D) image.getImage().getGraphics(), image) {
            public void drawString(String s, int x, int y, int anchor) {
                texts.add(s);
            }
        };
        onEventThread(() -> canvas.paint(g));
        return texts;
    }
}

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
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.impl.ui.CommandManager;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEInputMethod;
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
        // As a new emulator process: the landmark database is read again, and no text field of
        // the last MIDlet keeps the input method, which outlives it in this JVM.
        try {
            java.lang.reflect.Field f = LandmarkManager.class.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
            f = javax.microedition.location.LandmarkStore.class.getDeclaredField("stores");
            f.setAccessible(true);
            ((java.util.Map<?, ?>) f.get(null)).clear();
            f = org.microemu.device.InputMethod.class.getDeclaredField("inputMethodListener");
            f.setAccessible(true);
            if (DeviceFactory.getDevice() != null) f.set(DeviceFactory.getDevice().getInputMethod(), null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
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

    /**
     * Chooses the command with this label on the current screen as MicroEmulator's window does:
     * by its soft key when it has one, else from the list the Menu soft key opens, which makes the
     * screen current again before it runs the command.
     */
    static void command(String label) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        for (int i = 0; i < 50; i++, Thread.sleep(100)) {
            Displayable d = current();
            if (d == null) continue; // a restarted MIDlet has no screen yet
            for (Object o : (java.util.Vector<?>) m.invoke(d)) {
                Command c = (Command) o;
                if (!c.getLabel().equals(label)) continue;
                boolean[] onKey = {false};
                onEventThread(() -> {
                    for (Object b : DeviceFactory.getDevice().getSoftButtons()) onKey[0] |= ((SoftButton) b).getCommand() == c;
                    if (onKey[0]) display().commandAction(c, d);
                    else CommandManager.getInstance().commandAction(CommandManager.CMD_MENU);
                });
                if (onKey[0]) return;
                for (int k = 0; k < 100 && !"Menu".equals(current().getTitle()); k++) Thread.sleep(100);
                javax.microedition.lcdui.List menu = (javax.microedition.lcdui.List) current();
                java.lang.reflect.Field f = CommandManager.class.getDeclaredField("menuCommands");
                f.setAccessible(true);
                // on the event thread, where the canvas's paint rebuilds the menu too
                onEventThread(() -> {
                    try {
                        menu.setSelectedIndex(((java.util.Vector<?>) f.get(CommandManager.getInstance())).indexOf(c), true);
                    } catch (IllegalAccessException e) {
                        throw new AssertionError(e);
                    }
                    display().commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, menu);
                });
                return;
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

    /** Presses and releases the phone's key with this code, through the device's input method as the window does. */
    static void key(int keyCode) {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (Object b : DeviceFactory.getDevice().getButtons()) {
            if (((J2SEButton) b).getKeyCode() == keyCode) {
                input.buttonPressed((J2SEButton) b, '\0');
                input.buttonReleased((J2SEButton) b, '\0');
                try {
                    Thread.sleep(100); // the device sends the release 50 ms later
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                onEventThread(() -> { });
                return;
            }
        }
        throw new AssertionError("no key " + keyCode);
    }

    /** Dismisses the alert on screen, as its Done key does. */
    static String dismiss() throws InterruptedException {
        Alert alert = await(Alert.class);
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

/*
 * Reads sound files from the jar once and hands their bytes to the canvas: loadMusic runs preload,
 * which caches /<name>.ott by name, then sets soundData from that cache.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Sound loader: each sound is read once from /<name>.ott and kept.
 */
public final class Loader {

    private AdventureCanvas game;

    private Hashtable sounds = new Hashtable();

    public Loader(AdventureCanvas game) {
        this.game = game;
    }

    public void preload(String name) {
        if (sounds.containsKey(name))
            return;
        try {
            InputStream in = getClass().getResourceAsStream("/" + name + ".ott");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            int n;
            while ((n = in.read(buffer)) > 0)
                bytes.write(buffer, 0, n);
            in.close();
            sounds.put(name, bytes.toByteArray());
        } catch (Exception e) {
            // A missing file leaves in null, so the read throws; nothing is cached, a later call
            // tries again, and loadMusic then sets soundData to null.
            System.out.println("Error reading file= " + name + ".ott");
        }
    }

    public void loadMusic(String name) {
        preload(name);
        game.soundData = (byte[]) sounds.get(name);
    }
}

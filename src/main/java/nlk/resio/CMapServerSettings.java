/*
 * Loads settings in two layers: the classpath server.properties as defaults, and the working
 * directory's server.properties over them. Every change is written back to the working copy. Keys
 * registered with ensureEncrypted are saved as the marker prefix plus the Base64 of their AES
 * ciphertext, and get turns them back into plain text. All reads and writes of values go through
 * synchronized methods.
 */
package nlk.resio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Properties;
import java.util.Vector;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

/**
 * The settings: the shipped server.properties, then the one in the working
 * directory, where changes are saved. Keys named with ensureEncrypted are kept
 * AES-encrypted there, with the key in server.key.
 */
public class CMapServerSettings extends Properties {
    private static final String ENCRYPTED = "aes:";

    private File _dir;
    private Vector _encryptedKeys = new Vector();

    public CMapServerSettings(File dir) throws IOException {
        // The empty Properties becomes the defaults layer. It is filled from the classpath before
        // the working file is read, so the working value wins on a shared key.
        super(new Properties());
        _dir = dir;
        try (InputStream in = CMapServerSettings.class.getResourceAsStream("/server.properties")) {
            defaults.load(in);
        }
        if (file().exists()) {
            try (InputStream in = new FileInputStream(file())) {
                load(in);
            }
        }
    }

    public File getWorkingDirectory() {
        return _dir;
    }

    private File file() {
        return new File(_dir, "server.properties");
    }

    /** The value of a key, decrypted; null if unset. */
    public synchronized Object get(Object key) {
        // getProperty is used so that a key set only in the shipped defaults is found too.
        String value = getProperty((String) key);
        if (value == null || !value.startsWith(ENCRYPTED)) {
            return value;
        }
        return new String(crypt(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(value.substring(ENCRYPTED.length()))));
    }

    /** Set a key (remove it for null) and save the file. */
    public synchronized void storeParam(String key, String value) throws IOException {
        if (value == null) {
            remove(key);
        } else if (_encryptedKeys.contains(key)) {
            // Only registered keys are encrypted. store writes this table but not the defaults, so
            // the file holds every key loaded from it or set here.
            put(key, ENCRYPTED + Base64.getEncoder().encodeToString(crypt(Cipher.ENCRYPT_MODE, value.getBytes())));
        } else {
            put(key, value);
        }
        try (FileOutputStream out = new FileOutputStream(file())) {
            store(out, null);
        }
    }

    /** Keep a key encrypted from now on, a plain value already saved too. */
    public synchronized void ensureEncrypted(String key) {
        _encryptedKeys.add(key);
        String value = getProperty(key);
        try {
            // A value that is already encrypted is left alone, so registering twice does not
            // encrypt twice. A plain value found only in the defaults is encrypted into the
            // working file.
            if (value != null && !value.startsWith(ENCRYPTED)) {
                storeParam(key, value);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] crypt(int mode, byte[] data) {
        try {
            File keyFile = new File(_dir, "server.key");
            // The key is made once, on the first encryption or decryption, and is read from disk
            // on every call. If server.key is replaced, earlier values no longer decrypt
            // correctly.
            if (!keyFile.exists()) {
                KeyGenerator kg = KeyGenerator.getInstance("AES");
                kg.init(128);
                Files.write(keyFile.toPath(), kg.generateKey().getEncoded());
            }
            Cipher c = Cipher.getInstance("AES");
            c.init(mode, new SecretKeySpec(Files.readAllBytes(keyFile.toPath()), "AES"));
            return c.doFinal(data);
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("Can not " + (mode == Cipher.ENCRYPT_MODE ? "en" : "de") + "crypt", e);
        }
    }
}

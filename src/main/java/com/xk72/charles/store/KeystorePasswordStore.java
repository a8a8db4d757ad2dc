/*
 * Keeps passwords as secret-key entries in a PKCS#12 keystore held in memory and mirrored to a
 * file. The constructor loads the file or, when there is none, starts an empty store and writes it
 * at once. getPassword reloads from disk when a key is missing, so entries saved by another
 * process become visible. setPassword changes the in-memory store and then rewrites the whole file
 * through save. Both public methods synchronize on the instance; failures after construction are
 * only logged and give null or no change.
 */
package com.xk72.charles.store;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.spec.SecretKeySpec;

import com.xk72.charles.repeat.StreamCopier;

/**
 * Passwords kept as secret entries of a PKCS#12 keystore file, written on every change.
 */
public class KeystorePasswordStore implements PasswordStore {
    private static final Logger logger = Logger.getLogger(KeystorePasswordStore.class.getName());
    /**
     * One fixed password both opens the file and protects each entry, so it must match the one an
     * existing file was written with or the constructor fails.
     */
    private static final char[] STORE_PASSWORD = "charles-password-store".toCharArray();

    private final File file;
    private final KeyStore keyStore;

    public KeystorePasswordStore(File file) throws CharlesPasswordStoreException {
        this.file = file;
        try {
            keyStore = KeyStore.getInstance("PKCS12");
            if (file.isFile()) {
                try (InputStream in = new FileInputStream(file)) {
                    keyStore.load(in, STORE_PASSWORD);
                }
            } else {
                // load(null, ...) starts an empty keystore; saving it right away creates the file
                // that later reloads in getPassword read.
                keyStore.load(null, STORE_PASSWORD);
                save();
            }
        } catch (IOException | GeneralSecurityException e) {
            throw new CharlesPasswordStoreException("无法打开密码存储 " + file, e);
        }
    }

    @Override
    public synchronized String getPassword(String key) {
        try {
            // The reload replaces every in-memory entry with the file's; changes made through this
            // object were saved when made, so the reload keeps them unless that save failed.
            if (!keyStore.containsAlias(key) && file.isFile()) {
                // Another run on the same data folder (e.g. `ssl export` beside the window) may have stored it since
                try (InputStream in = new FileInputStream(file)) {
                    keyStore.load(in, STORE_PASSWORD);
                }
            }
            // getEntry gives null for an alias still missing after the reload, or for a non-secret
            // entry, and both fall through to the null return.
            KeyStore.Entry entry = keyStore.getEntry(key, new KeyStore.PasswordProtection(STORE_PASSWORD));
            if (entry instanceof KeyStore.SecretKeyEntry)
                return new String(((KeyStore.SecretKeyEntry) entry).getSecretKey().getEncoded(), StandardCharsets.UTF_8);
        } catch (IOException | GeneralSecurityException e) {
            logger.log(Level.WARNING, "无法读取密码 " + key, e);
        }
        return null;
    }

    @Override
    public synchronized void setPassword(String key, String password) {
        try {
            // A null password removes the entry, so getPassword then returns null for the key.
            if (password == null)
                keyStore.deleteEntry(key);
            else
                keyStore.setEntry(key, new KeyStore.SecretKeyEntry(new SecretKeySpec(password.getBytes(StandardCharsets.UTF_8), "AES")),
                        new KeyStore.PasswordProtection(STORE_PASSWORD));
            save();
        } catch (IOException | GeneralSecurityException e) {
            logger.log(Level.WARNING, "无法保存密码 " + key, e);
        }
    }

    /**
     * The keystore's GeneralSecurityException is wrapped in an IOException so it can leave the
     * writeFile callback.
     */
    private void save() throws IOException {
        StreamCopier.writeFile(file, out -> {
            try {
                keyStore.store(out, STORE_PASSWORD);
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        });
    }
}

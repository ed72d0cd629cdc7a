/*
 * Keeps the program's SQLite database only in memory and stores it as one AES-GCM-encrypted file.
 * The file can be opened through several named slots, and each slot wraps the same random data key
 * under a PBKDF2-derived key. Creating or unlocking either builds or parses the file, unwraps the
 * data key with a secret and deserializes the database into an in-memory connection. Saving
 * serializes the database, rebuilds the header from the current slots and encrypts everything
 * again. All state is static and shared, every public entry point is synchronized on the class,
 * and closeQuietly clears the connection, key and slots together.
 */
package service;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.sqlite.SQLiteConnection;

/**
 * The encrypted data file.
 *
 * Format (version 1):
 *   MAGIC(4) VERSION(1) slotCount(u16) { slot }*   -- readable without a password
 *   IV(12) cipherLength(u32) ciphertext             -- whole DB, AES-256-GCM
 *
 * Security model:
 *   - The SQLite database is encrypted as one unit and is never written to disk in
 *     plain form; it only ever lives in memory in an in-memory connection.
 *   - A random 256-bit Data Encryption Key (DEK) encrypts the data.
 *   - Each credential (local users + the recovery code) has its own "slot" that
 *     wraps a copy of the DEK with a key from PBKDF2(secret, salt, 600000 iterations).
 *   - The slot NAME is listed in plain text, not encrypted. Revealing it doesn't let
 *     you do anything without a password.
 *   - On every save, the slots are kept as they are and only the payload is re-encrypted.
 *   - A failed open leaves nothing in memory.
 *   - Saves are atomic (.tmp -> rename) and keep the previous version in FILENAME.prev.
 */
public class Vault
{
    /** Slot used by the recovery code. */
    public static final String RECOVERY_SLOT = "#recovery";

    /**
     * build writes these bytes first and read compares them, so files in any other format are
     * rejected before parsing.
     */
    private static final byte[] MAGIC = { 'I', 'V', 'L', 'T' };
    private static final int VERSION = 1;
    /**
     * Used for new slots and for the dummy derivation on unknown names. Each slot stores its own
     * count, so changing this only affects slots written later; read accepts stored counts from
     * 1000 to 10,000,000.
     */
    private static final int ITERATIONS = 600_000;

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * The 32-byte AES-256 data key. It is non-null only while unlocked, and closeQuietly zeroes it
     * before dropping it.
     */
    private static byte[] dek;
    /**
     * In-memory SQLite connection holding the decrypted database. isUnlocked requires both this
     * and dek.
     */
    private static Connection keeper;
    /**
     * Maps slot names to slots in insertion order. build writes them in this order, and the
     * resulting header bytes become the payload's AAD.
     */
    private static Map<String, Slot> slots = new LinkedHashMap<>();

    public static class BadCredentialsException extends Exception
    {
        public BadCredentialsException(String message)
        {
            super(message);
        }
    }

    /**
     * One wrapped copy of the data key: a 16-byte salt, a 12-byte GCM IV, the iteration count and
     * the wrapped key. With the 128-bit tag, a 32-byte key wraps to 48 bytes.
     */
    private static class Slot
    {
        byte[] salt;
        byte[] iv;
        byte[] wrapped;
        int iterations;
    }

    /**
     * What read returns: the slots, the header bytes exactly as stored (needed as AAD), the
     * payload IV and the ciphertext.
     */
    private static class Parsed
    {
        Map<String, Slot> slots = new LinkedHashMap<>();
        byte[] header;
        byte[] dataIv;
        byte[] cipher;
    }

    /**
     * Gives other code in the package access for running SQL. It throws while locked rather than
     * returning null.
     */
    static synchronized Connection connection()
            throws SQLException
    {
        if (keeper == null)
        {
            throw new SQLException("The data is locked. Please sign in first.");
        }
        return keeper;
    }

    public static synchronized boolean exists()
    {
        return AppPaths.vaultFile().isFile();
    }

    public static synchronized boolean isUnlocked()
    {
        return dek != null && keeper != null;
    }

    /** Starts a new data file from the given database, protected by the given credential and a recovery code. */
    public static synchronized String create(String userName, char[] password, byte[] payload)
            throws IOException
    {
        // Drops any previous session before a new key is generated, so an old key does not stay in
        // memory.
        closeQuietly();

        try
        {
            // putSlot wraps dek, so the key must exist before any slot is made.
            dek = new byte[32];
            RANDOM.nextBytes(dek);

            slots = new LinkedHashMap<>();
            putSlot(userName, password);
            String recovery = newRecoveryCode();
            // The slot is keyed on the normalized code (only A-Z and 2-7). The dashed form
            // returned to the caller, and any casing or spacing typed later, map to the same
            // secret.
            putSlot(RECOVERY_SLOT, normalizeRecovery(recovery).toCharArray());

            // A null or empty payload gives an empty database. save then writes the first file,
            // and any failure clears everything in the catch.
            openMemory(payload);
            save();
            return recovery;
        }
        catch (GeneralSecurityException | SQLException | IllegalStateException e)
        {
            closeQuietly();
            throw new IOException("Could not create the secure data file: " + e.getMessage(), e);
        }
    }

    public static synchronized void unlock(String userName, char[] password)
            throws BadCredentialsException, IOException
    {
        unlockSlot(userName, password);
    }

    public static synchronized void unlockWithRecovery(String recovery)
            throws BadCredentialsException, IOException
    {
        unlockSlot(RECOVERY_SLOT, normalizeRecovery(recovery).toCharArray());
    }

    private static void unlockSlot(String slotName, char[] secret)
            throws BadCredentialsException, IOException
    {
        closeQuietly();
        // read throws IOException for a missing or damaged file before any key is derived.
        Parsed parsed = read(AppPaths.vaultFile());

        Slot slot = parsed.slots.get(slotName);
        try
        {
            if (slot == null)
            {
                // Spend the same PBKDF2 time whether or not the user exists, so the
                // response time doesn't reveal which accounts are registered.
                pbkdf2(secret, new byte[16], ITERATIONS);
                // Uses the same message as a failed unwrap, so the text doesn't tell the two cases
                // apart either.
                throw new BadCredentialsException("Wrong username or password.");
            }

            // A wrong secret fails the GCM tag check and arrives here as BadCredentialsException.
            // On success the result is the data key itself.
            byte[] key = unwrap(slotName, slot, secret);
            // Decrypting the payload also authenticates the header bytes. If the slot list was
            // edited on disk, this throws GeneralSecurityException.
            byte[] payload = decryptData(parsed, key);

            // Shared state is assigned only after both decryptions succeed, so a failed unlock
            // never leaves a half-open session.
            dek = key;
            slots = parsed.slots;
            openMemory(payload);
        }
        catch (BadCredentialsException e)
        {
            closeQuietly();
            throw e;
        }
        catch (GeneralSecurityException | SQLException e)
        {
            closeQuietly();
            throw new IOException("The data file could not be opened: " + e.getMessage(), e);
        }
    }

    /** Saves what it can and forgets the data. */
    public static synchronized void lock()
    {
        try
        {
            // save does nothing while locked and reports disk or crypto failures as
            // IllegalStateException. That exception is swallowed here, so memory is always
            // cleared.
            save();
        }
        catch (RuntimeException e)
        {
            // Nothing better to do here than discard what's in memory.
        }
        closeQuietly();
    }

    private static void closeQuietly()
    {
        if (keeper != null)
        {
            try
            {
                keeper.close();
            }
            catch (SQLException e)
            {
                // ignore
            }
            keeper = null;
        }
        if (dek != null)
        {
            Arrays.fill(dek, (byte) 0);
            dek = null;
        }
        // Resets to an empty map, so hasSlot and verify report false while locked.
        slots = new LinkedHashMap<>();
    }

    private static void openMemory(byte[] payload)
            throws SQLException
    {
        keeper = DriverManager.getConnection("jdbc:sqlite::memory:");
        // A null or empty payload skips deserialize and leaves the new database empty.
        if (payload != null && payload.length > 0)
        {
            ((SQLiteConnection) keeper).deserialize("main", payload);
        }
    }

    // ---- credential slots ----

    public static synchronized boolean hasSlot(String userName)
    {
        // Only sees the slots loaded in memory, so it always returns false while locked.
        return slots.containsKey(userName);
    }

    public static synchronized boolean verify(String userName, char[] password)
    {
        Slot slot = slots.get(userName);
        // Checks a password against an existing slot without changing any state. It needs the data
        // key, so it returns false while locked.
        if (slot == null || dek == null)
        {
            return false;
        }
        try
        {
            // The unwrapped key is discarded; only whether the tag verified matters. Any crypto
            // failure counts as false.
            unwrap(userName, slot, password);
            return true;
        }
        catch (BadCredentialsException | GeneralSecurityException e)
        {
            return false;
        }
    }

    public static synchronized void setSlot(String userName, char[] password)
            throws IOException
    {
        requireUnlocked();
        try
        {
            // Adds the slot, or replaces one with the same name, using a fresh salt and IV. The
            // data key itself does not change, so all other slots stay valid.
            putSlot(userName, password);
        }
        catch (GeneralSecurityException e)
        {
            throw new IOException("Could not set the password: " + e.getMessage(), e);
        }
        save();
    }

    public static synchronized void removeSlot(String userName)
            throws IOException
    {
        requireUnlocked();
        // Removing a name that isn't present changes nothing, but the file is still saved.
        slots.remove(userName);
        save();
    }

    public static synchronized String regenerateRecovery()
            throws IOException
    {
        requireUnlocked();
        try
        {
            String recovery = newRecoveryCode();
            // Overwrites the old recovery slot, so the previous code stops working once this is
            // saved.
            putSlot(RECOVERY_SLOT, normalizeRecovery(recovery).toCharArray());
            save();
            return recovery;
        }
        catch (GeneralSecurityException e)
        {
            throw new IOException("Could not create a recovery code: " + e.getMessage(), e);
        }
    }

    private static void putSlot(String slotName, char[] secret)
            throws GeneralSecurityException
    {
        Slot slot = new Slot();
        slot.salt = new byte[16];
        slot.iv = new byte[12];
        RANDOM.nextBytes(slot.salt);
        RANDOM.nextBytes(slot.iv);
        slot.iterations = ITERATIONS;

        byte[] key = pbkdf2(secret, slot.salt, slot.iterations);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Uses a 128-bit tag. A 32-byte key wraps to 48 bytes, well within the u16 length that
        // build writes.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, slot.iv));
        // The slot name is bound as AAD, so a slot copied under another name fails its tag check.
        cipher.updateAAD(slotName.getBytes(StandardCharsets.UTF_8));
        slot.wrapped = cipher.doFinal(dek);
        // The derived key is zeroed after wrapping. A slot keeps only the salt, IV, count and
        // wrapped bytes.
        Arrays.fill(key, (byte) 0);

        slots.put(slotName, slot);
    }

    private static byte[] unwrap(String slotName, Slot slot, char[] secret)
            throws BadCredentialsException, GeneralSecurityException
    {
        byte[] key = pbkdf2(secret, slot.salt, slot.iterations);
        try
        {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, slot.iv));
            cipher.updateAAD(slotName.getBytes(StandardCharsets.UTF_8));
            return cipher.doFinal(slot.wrapped);
        }
        catch (AEADBadTagException e)
        {
            throw new BadCredentialsException("Wrong username or password.");
        }
        finally
        {
            Arrays.fill(key, (byte) 0);
        }
    }

    private static byte[] pbkdf2(char[] secret, byte[] salt, int iterations)
            throws GeneralSecurityException
    {
        // The 256-bit output matches the AES-256 key size used to wrap and unwrap.
        PBEKeySpec spec = new PBEKeySpec(secret, salt, iterations, 256);
        try
        {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            return factory.generateSecret(spec).getEncoded();
        }
        finally
        {
            // Wipes the spec's internal copy of the secret. The caller's array is left as it is.
            spec.clearPassword();
        }
    }

    private static final String RECOVERY_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"; // Base32

    private static String newRecoveryCode()
    {
        StringBuilder sb = new StringBuilder();
        // 32 characters from a 32-symbol alphabet give 5 bits each, 160 bits in all. A dash goes
        // before every fourth character after the first, making eight groups of four and 39
        // characters in total.
        for (int i = 0; i < 32; i++)
        {
            if (i > 0 && i % 4 == 0)
            {
                sb.append('-');
            }
            sb.append(RECOVERY_ALPHABET.charAt(RANDOM.nextInt(RECOVERY_ALPHABET.length())));
        }
        return sb.toString();
    }

    private static String normalizeRecovery(String code)
    {
        // Uppercases the code and strips everything outside the Base32 alphabet, so "abcd-efgh"
        // becomes "ABCDEFGH". A null code becomes an empty string.
        return code == null ? "" : code.toUpperCase(Locale.ROOT).replaceAll("[^A-Z2-7]", "");
    }

    // ---- saving ----

    public static synchronized void save()
    {
        if (!isUnlocked())
        {
            return;
        }
        try
        {
            // serialize returns the whole database image. build encrypts it under a fresh IV on
            // every save, while the slots are written unchanged.
            byte[] blob = build(((SQLiteConnection) keeper).serialize("main"));

            File target = AppPaths.vaultFile();
            File tmp = new File(target.getPath() + ".tmp");
            File prev = new File(target.getPath() + ".prev");

            // Writing to the side file first means a crash mid-write leaves the current file
            // intact.
            Files.write(tmp.toPath(), blob);
            if (target.isFile())
            {
                // A previous copy to recover from, just in case.
                Files.copy(target.toPath(), prev.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            try
            {
                // With an atomic rename, readers see either the old file or the new one, never a
                // partial one. Where that isn't supported, it falls back to a plain replace.
                Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            }
            catch (AtomicMoveNotSupportedException e)
            {
                Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        catch (IOException | SQLException | GeneralSecurityException e)
        {
            // Unchecked, so save can be called where IOException isn't declared. lock relies on
            // this to catch it as a RuntimeException.
            throw new IllegalStateException("Could not save your data securely: " + e.getMessage(), e);
        }
    }

    /** Copies the encrypted data file as it is to file (it includes all the slots). */
    public static synchronized void exportTo(File destination)
            throws IOException
    {
        requireUnlocked();
        // Saves first so the copied file matches what is in memory.
        save();
        Files.copy(AppPaths.vaultFile().toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Reads an encrypted export and returns its decrypted database. */
    public static synchronized byte[] decryptFile(File file)
            throws BadCredentialsException, IOException
    {
        requireUnlocked();
        // The export's own slots are parsed but not used; only the current data key is tried.
        Parsed parsed = read(file);
        try
        {
            // It's encrypted with the DEK of whoever made the export: if this fails,
            // the data wasn't exported from this installation. There's no fix, but it
            // deserves a message more helpful than just "authentication failed".
            return decryptData(parsed, dek);
        }
        catch (GeneralSecurityException e)
        {
            throw new BadCredentialsException("This backup belongs to a different installation.");
        }
    }

    /** Replaces everything in memory with a database decrypted from an import. */
    public static synchronized void replaceDatabase(byte[] payload)
            throws IOException
    {
        requireUnlocked();
        try
        {
            ((SQLiteConnection) keeper).deserialize("main", payload);
        }
        catch (SQLException e)
        {
            throw new IOException("Could not load the backup: " + e.getMessage(), e);
        }
        save();
    }

    private static void requireUnlocked()
            throws IOException
    {
        if (!isUnlocked())
        {
            throw new IOException("The data is locked. Please sign in first.");
        }
    }

    // ---- file layout ----

    private static byte[] build(byte[] database)
            throws IOException, GeneralSecurityException
    {
        ByteArrayOutputStream headerBuffer = new ByteArrayOutputStream();
        DataOutputStream header = new DataOutputStream(headerBuffer);
        header.write(MAGIC);
        header.writeByte(VERSION);
        // Written as a u16. read masks it with 0xFFFF, so counts up to 65535 round-trip.
        header.writeShort(slots.size());
        for (Map.Entry<String, Slot> entry : slots.entrySet())
        {
            Slot slot = entry.getValue();
            // A u16 byte length followed by the name's UTF-8 bytes. read takes the same u16
            // length, then the bytes.
            byte[] name = entry.getKey().getBytes(StandardCharsets.UTF_8);
            header.writeShort(name.length);
            header.write(name);
            header.writeInt(slot.iterations);
            header.write(slot.salt);
            header.write(slot.iv);
            // u16 length of the wrapped key, normally 48.
            header.writeShort(slot.wrapped.length);
            header.write(slot.wrapped);
        }
        header.flush();
        byte[] headerBytes = headerBuffer.toByteArray();

        // Each save gets a new random 12-byte IV, because GCM must never reuse an IV with the same
        // key.
        byte[] iv = new byte[12];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(dek, "AES"), new GCMParameterSpec(128, iv));
        cipher.updateAAD(headerBytes); // the slots can't be tampered with either
        byte[] ciphertext = cipher.doFinal(database);

        // Capacity is the header plus the 12-byte IV plus the 4-byte length plus the ciphertext,
        // which accounts for the 16 extra bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream(headerBytes.length + 16 + ciphertext.length);
        out.write(headerBytes);
        out.write(iv);
        // Big-endian u32 length, matching ByteBuffer's default order when read calls getInt.
        out.write(ByteBuffer.allocate(4).putInt(ciphertext.length).array());
        out.write(ciphertext);
        return out.toByteArray();
    }

    private static Parsed read(File file)
            throws IOException
    {
        if (!file.isFile())
        {
            throw new IOException("The data file was not found.");
        }
        byte[] blob = Files.readAllBytes(file.toPath());

        try
        {
            ByteBuffer buffer = ByteBuffer.wrap(blob);
            byte[] magic = new byte[4];
            buffer.get(magic);
            if (!Arrays.equals(magic, MAGIC))
            {
                throw new IOException("This is not a data file from this program.");
            }
            // A single signed byte; version 1 reads back as 1.
            int version = buffer.get();
            if (version != VERSION)
            {
                throw new IOException("This data file is from a newer version of the program.");
            }

            // The mask turns the signed short into 0 to 65535, matching writeShort of the count.
            int slotCount = buffer.getShort() & 0xFFFF;
            Parsed parsed = new Parsed();
            for (int i = 0; i < slotCount; i++)
            {
                byte[] nameBytes = new byte[buffer.getShort() & 0xFFFF];
                buffer.get(nameBytes);
                Slot slot = new Slot();
                slot.iterations = buffer.getInt();
                // Bounds the stored count so a damaged header can't force a derivation that is
                // trivially cheap or enormously slow.
                if (slot.iterations < 1000 || slot.iterations > 10_000_000)
                {
                    throw new IOException("The data file is damaged.");
                }
                slot.salt = new byte[16];
                buffer.get(slot.salt);
                slot.iv = new byte[12];
                buffer.get(slot.iv);
                slot.wrapped = new byte[buffer.getShort() & 0xFFFF];
                buffer.get(slot.wrapped);
                parsed.slots.put(new String(nameBytes, StandardCharsets.UTF_8), slot);
            }

            // Keeps the header bytes exactly as stored, up to the end of the last slot. build used
            // these exact bytes as AAD, and re-encoding the slots might not reproduce them.
            parsed.header = Arrays.copyOfRange(blob, 0, buffer.position());

            parsed.dataIv = new byte[12];
            buffer.get(parsed.dataIv);
            int cipherLength = buffer.getInt();
            // Requires at least the 16-byte GCM tag and no more than the bytes left. Any trailing
            // bytes after the ciphertext are ignored.
            if (cipherLength < 16 || cipherLength > buffer.remaining())
            {
                throw new IOException("The data file is damaged.");
            }
            parsed.cipher = new byte[cipherLength];
            buffer.get(parsed.cipher);
            return parsed;
        }
        catch (BufferUnderflowException | NegativeArraySizeException e)
        {
            // Any read past the end, such as a truncated slot or ciphertext, lands here as a
            // damaged-file error.
            throw new IOException("The data file is damaged.");
        }
    }

    private static byte[] decryptData(Parsed parsed, byte[] key)
            throws GeneralSecurityException
    {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, parsed.dataIv));
        // Because the header is the AAD, any change to the magic, version or slots makes doFinal
        // throw AEADBadTagException.
        cipher.updateAAD(parsed.header);
        return cipher.doFinal(parsed.cipher);
    }
}

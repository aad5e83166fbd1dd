/*
 * Static helpers used across the app: a network check, zip extraction into a folder, file moves,
 * checks for token expiry and for the daily update interval, dp and margin sizing, storage
 * measuring and formatting, MD5 hashing of files, and backup and restore of book and user rows in
 * a per-user SQLite settings database. Paths and stored app state come from static calls on
 * PageWerkzApp, such as the sync, library and contents folders, the user ID and the saved times.
 * For the database, BackUpBooks and BackUpUser turn the tables into JSON, and copyUserDB prepares
 * the user's .db file and then passes that JSON to RestoreBooks, which writes it back. The shared
 * state is the static readFormat, the two tmp strings and the tablet sizes. Most failures are only
 * logged, so callers get a default result (false, 0, "" or empty JSON) instead of an exception.
 */
package com.galnovel.android.store.sctc.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.galnovel.library.PageWerkzApp;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Every member is static, so the class is used through its name and never holds per-instance
 * state.
 */
public class Utality {

    private static int screenHeight;

    /**
     * Public, mutable static sizes, so a value changed by one caller is seen by every later
     * reader.
     */
    public static int TABLET_CELL_SIZE_IN_PX = 150;
    public static int TABLET_USER_PHOTO_SIZE = 150;

    /**
     * Gets the ConnectivityManager through the application context. It returns false when no
     * network is active, because getActiveNetworkInfo then gives null, and otherwise returns
     * whether that network reports it is connected.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager _conCheck = (ConnectivityManager) PageWerkzApp
                .getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo _nInfo = _conCheck.getActiveNetworkInfo();

        return _nInfo != null && _nInfo.isConnected();
    }

    /**
     * Process-wide mutable strings. They start empty and keep whatever a caller last assigned.
     */
    public static String tmpAPI_key ="";
    public static String tmpToken = "";
    /**
     * Shared formatter for timestamps with milliseconds and a literal 'Z'. Because the Z is quoted
     * text, the zone used comes from the formatter, which checkDate sets to UTC. SimpleDateFormat
     * keeps mutable state while parsing, so calls from several threads at once must be serialized
     * by the caller.
     */
    public static SimpleDateFormat readFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");


    /**
     * Unzips _file into _output one entry at a time, in stream order. Each entry name is first
     * resolved against _output, and the run stops with false if the name would land outside it.
     * Directory entries are created. File entries get their parent folders first and then their
     * bytes. It returns true when the loop ends without an IOException. Files written before a
     * failure stay on disk.
     */
    public static boolean extract(File _file, File _output) {
        boolean _didExtract = true;
        ZipInputStream _zipInputStream = null;
        try {
            Timber.e("CHECKING NAME "+_file.getName(), _file.getAbsolutePath()+" *SIZE* "+_file.getTotalSpace());
            _zipInputStream = new ZipInputStream(
                    new FileInputStream(_file));
            ZipEntry _entry = null;
            // getNextEntry returns null after the last entry, which ends the loop. Each call also
            // places the stream at the start of that entry's data, which extractFile reads.
            while ((_entry = _zipInputStream.getNextEntry()) != null) {
                String _entryName = _entry.getName();
                // Checked before any folder or file is made, so an entry such as ../x is refused
                // before anything is written for it.
                if (!isWithinDir(_output, _entryName)) {
                    throw new IOException("Zip entry outside output directory: " + _entryName);
                }
                if (_entry.isDirectory()) {
                    mkdirs(_output, _entryName);
                } else {
                    // Zip entry names use '/', and on Android File.separatorChar is also '/'. For
                    // a/b/c.txt the folders a/b are made before the file is opened. A top-level
                    // name gives null, and no folder is made.
                    String _dir = dirpart(_entryName);
                    if (_dir != null)
                        mkdirs(_output, _dir);
                    extractFile(_zipInputStream, _output, _entryName);
                }
            }
            _zipInputStream.closeEntry();
            _zipInputStream.close();
        } catch (IOException e) {
            Timber.e(e.getLocalizedMessage()," Error");
            e.printStackTrace();
            // On an IOException the stream is closed here and the method returns false.
            if (_zipInputStream != null) {
                try {
                    _zipInputStream.close();
                } catch (IOException ignored) {
                }
            }
            return false;
        }
        return _didExtract;
    }

    /**
     * Compares canonical paths, so '..' parts and symbolic links are resolved before the check. A
     * separator is added to the base so that a sibling folder whose name only starts with the base
     * does not pass. For base /data/out, /data/out/a passes and /data/outx fails. A name that
     * resolves to the base itself, such as ".", is accepted.
     */
    private static boolean isWithinDir(File dir, String name) throws IOException {
        String base = dir.getCanonicalPath();
        String target = new File(dir, name).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

    /**
     * Creates every missing folder on the path under outputDir. A folder that cannot be created is
     * not reported here. The FileOutputStream in extractFile then throws, and extract turns that
     * into false.
     */
    private static void mkdirs(File outputDir, String path) {
        File file = new File(outputDir, path);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * Returns the text before the last separator, or null when there is none. "a/b/c.txt" gives
     * "a/b", and "c.txt" gives null.
     */
    private static String dirpart(String name) {
        int s = name.lastIndexOf(File.separatorChar);
        return s == -1 ? null : name.substring(0, s);
    }

    /**
     * Copies the current entry through a 10 KB buffer into outdir/name, replacing any file already
     * there. read returns -1 at the end of this entry, not at the end of the archive. Only the
     * file stream is closed here; the zip stream stays open for the next entry.
     */
    private static void extractFile(ZipInputStream in, File outdir, String name)
            throws IOException {
        byte[] buffer = new byte[10 * 1024];
        BufferedOutputStream out = new BufferedOutputStream(
                new FileOutputStream(new File(outdir, name)));

        System.out.println("FILE SIZE" + outdir + "<<<");
        int count = -1;
        while ((count = in.read(buffer)) != -1)
            out.write(buffer, 0, count);
        out.close();
    }

    /**
     * Copies _file to _dest in 1 KB chunks, overwriting _dest, and then deletes the source.
     * Because it copies bytes, it also works between different file systems. Errors are only
     * logged, and any failure before the delete leaves the source in place.
     */
    public static void moveFile(File _file, File _dest) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(_file);
            out = new FileOutputStream(_dest);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            in = null;

            // write the output file
            out.flush();
            out.close();
            out = null;

            // delete TMP FILE

            _file.delete();
        } catch (FileNotFoundException fnfe1) {
            Timber.e("tag" + fnfe1.getMessage());
        } catch (Exception e) {
            Timber.e("tag" + e.getMessage());
        }
    }

    /**
     * Logs out through PageWerkzApp.logout when the current time is after the stored token expiry.
     * The expiry is read with the pattern yyyy-MM-dd'T'HH:mm:ss in the device's default zone.
     */
    public static void checkForLogout() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat readFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        SimpleDateFormat writeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // Formatting the current time and parsing it back drops the milliseconds, so both sides
        // compare at whole-second resolution.
        String _todayDate = sdf.format(new Date());
        Timber.i("TOday Date " + _todayDate);
        String _expDate = PageWerkzApp.getTokenExpiryDate();
        Timber.i("EXPP Date " + _expDate);
        Date today = new Date();
        // If the expiry cannot be parsed, expDate keeps this creation time. That time is not
        // earlier than today, which was truncated from an earlier moment, so no logout happens.
        Date expDate = new Date();
        try {
            today = sdf.parse(_todayDate);
            Timber.i("TODAY" + today.toString());
            // parse reads from the start of the text and ignores anything after the seconds, such
            // as a millisecond part.
            expDate = readFormat.parse(_expDate);
            _expDate = writeFormat.format(expDate);
            Timber.i("EXPP" + expDate.toString());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Equal times do not count as expired; only a strictly later current time logs out.
        if (today.after(expDate)) {
            Timber.i("BEFORE LOGOUTChecking");
            PageWerkzApp.logout();
        }
    }

    /**
     * Compares the current local time with the stored last update time, both as yyyy-MM-dd
     * HH:mm:ss, so the difference has one-second steps. When more than 86,460,000 ms have passed,
     * it stores now as the new last update time and returns false; otherwise it returns true.
     */
    public static boolean checkForExToken() {
        Timber.i("IN Check tokenTiptap");

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String _todayDate = sdf.format(new Date());
        Timber.i("Today Date Time" + _todayDate);

        String _lastDateTime = PageWerkzApp.getLastUpdateTime();
        Timber.i("Last Update Time" + _lastDateTime);
        // An empty stored time is replaced by now. The difference then becomes 0 and the call
        // returns true.
        if (_lastDateTime.equalsIgnoreCase("")) {
            PageWerkzApp.setLastUpdateTime(_todayDate);
            _lastDateTime = _todayDate;
        }
        Date cdate = null;
        Date ldate = null;
        try {
            cdate = sdf.parse(_todayDate);
            ldate = sdf.parse(_lastDateTime);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Timber.e("TODAY" + cdate.getTime());
        Timber.e("LAST TIME " + ldate.getTime());
        // Worked case: a last time of 10:00:00 and a current time of 10:01:00 on the next day
        // gives 86,460,000, which is not greater, so the result is true. One second later the
        // result is false.
        long difference = cdate.getTime() - ldate.getTime();
        Timber.e("DIFF" + difference);
        Timber.e("Diff Hours " + difference / (1000 * 60 * 60)
                % 24);
        Timber.e("Left" + (cdate.getTime() - ldate.getTime()),
                "Right" + (86400000));
        Timber.e("CHECK" + (cdate.getTime() - ldate.getTime())
                / (86400000) + "Days");
        // more than one day and one minute since the last update
        if ((cdate.getTime() - ldate.getTime()) > 86460000L) {
            PageWerkzApp.setLastUpdateTime(_todayDate);
            Timber.e("RETURNFALSE");
            return false;
        } else {
            Timber.e("RETURNTRUE");
            return true;
        }
    }

    /**
     * Returns 3 when the stored user type is the string "4", and 2 for every other type.
     */
    public static int getUserCount() {

        int _count = 2;

        if (PageWerkzApp.getUserType().equals("4")) {
            _count = 3;
        }

        return _count;

    }

    /**
     * Multiplies by the display density and adds 0.5 before the int cast truncates, which rounds
     * positive values to the nearest pixel. 3 dp at density 1.5 gives 4.5+0.5 = 5 px. 10 dp at
     * 2.625 gives 26.75, which becomes 26 px.
     */
    public static int DptoPX(int _dp) {

        final float _scale = PageWerkzApp.getAppContext().getResources().getDisplayMetrics().density;

        int _dPX = (int) (_dp * _scale + 0.5f);

        Timber.e("CHECK PX" + _dPX);

        return _dPX;

    }

    // method to set margins for view programatically
    public static void setMargins(View v, int l, int t, int r, int b) {
        // Views whose layout params have no margin fields are left as they are. The values are
        // pixels, and requestLayout makes them apply on the next layout pass.
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v
                    .getLayoutParams();
            p.setMargins(l, t, r, b);
            v.requestLayout();
        }
    }

    // Utility Functions for Memory Calculator

    public static long getFileSize(File file) {
        // A null or missing file gives 0, and a plain file gives its length. A directory is walked
        // breadth-first with a queue, adding length() for every child at every depth, directories
        // included. For a directory, length() depends on the file system.
        if (file == null || !file.exists()) {
            return 0;
        }
        if (!file.isDirectory()) {
            return file.length();
        }
        final List<File> dirs = new LinkedList<File>();
        dirs.add(file);
        long result = 0;
        while (!dirs.isEmpty()) {
            final File dir = dirs.remove(0);
            if (!dir.exists()) {
                continue;
            }
            final File[] listFiles = dir.listFiles();
            // listFiles gives null for a folder that cannot be read or on an I/O error. Such
            // folders, like empty ones, add nothing.
            if (listFiles == null || listFiles.length == 0) {
                continue;
            }
            for (final File child : listFiles) {
                result += child.length();
                if (child.isDirectory()) {
                    dirs.add(child);
                }
            }
        }
        return result;
    }

    /**
     * Free bytes open to the app on the data partition, computed as available blocks × block size.
     * Both are held in long, so the product cannot overflow int. The result is then formatted by
     * bytesToHuman.
     */
    public static String getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return bytesToHuman(availableBlocks * blockSize);
    }

    /**
     * Divides by 1024 up to three times with integer division, dropping the remainder at each
     * step, and then adds a unit suffix. 1,500,000 bytes gives 1464 KB and then "1MB". Sizes under
     * 1024 get no suffix.
     */
    public static String formatSize(long size) {
        String suffix = null;

        if (size >= 1024) {
            suffix = "KB";
            size /= 1024;
            if (size >= 1024) {
                suffix = "MB";
                size /= 1024;
                if (size >= 1024) {
                    suffix = "GB";
                    size /= 1024;
                }
            }
        }

        StringBuilder resultBuffer = new StringBuilder(Long.toString(size));

        // Inserts a comma every three digits, counting from the right. Only numbers with four
        // digits are reachable for bytes, KB and MB: 1023 becomes "1,023". Large GB values can be
        // longer: 3,000,000,000,000 bytes gives "2,793GB".
        int commaOffset = resultBuffer.length() - 3;
        while (commaOffset > 0) {
            resultBuffer.insert(commaOffset, ',');
            commaOffset -= 3;
        }

        if (suffix != null)
            resultBuffer.append(suffix);
        return resultBuffer.toString();
    }

    /**
     * At most two decimals, with trailing zeros dropped: 1.5 gives "1.5", 2.0 gives "2" and 1.234
     * gives "1.23". The decimal mark follows the device's default locale.
     */
    public static String floatForm(double d) {
        return new DecimalFormat("#.##").format(d);
    }

    /**
     * Picks the largest binary unit that is not above the size and formats size/unit with
     * floatForm. 1536 gives "1.5 KB" and 500 gives "500 byte". Values below 1024, negative ones
     * included, take the byte branch.
     */
    public static String bytesToHuman(long size) {
        long Kb = 1 * 1024;
        long Mb = Kb * 1024;
        long Gb = Mb * 1024;
        long Tb = Gb * 1024;
        long Pb = Tb * 1024;
        long Eb = Pb * 1024;

        if (size < Kb)
            return floatForm(size) + " byte";
        if (size >= Kb && size < Mb)
            return floatForm((double) size / Kb) + " KB";
        if (size >= Mb && size < Gb)
            return floatForm((double) size / Mb) + " MB";
        if (size >= Gb && size < Tb)
            return floatForm((double) size / Gb) + " GB";
        if (size >= Tb && size < Pb)
            return floatForm((double) size / Tb) + " TB";
        if (size >= Pb && size < Eb)
            return floatForm((double) size / Pb) + " PB";
        if (size >= Eb)
            return floatForm((double) size / Eb) + " EB";

        return "???";
    }

    /**
     * Reads the default display's metrics through the application context's WindowManager.
     * widthPixels follows the current orientation.
     */
    public static int getDeviceWidth() {
        WindowManager wm = (WindowManager) PageWerkzApp.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }

    /**
     * Makes sure settings/setting.db exists under the sync folder by copying it from assets when
     * missing. It renames that file to <userID>.db unless the user's file already exists and
     * records DATABASE_VERSION. It then copies the asset again and writes the given backup through
     * RestoreBooks. The rename must come before RestoreBooks, because RestoreBooks opens
     * <userID>.db.
     */
    public static void copyUserDB(JSONArray _books, JSONObject _user) {
        File copy = new File(PageWerkzApp.getSyncDir()
                + "settings/setting.db");

        if (!copy.exists()) {

            PageWerkzApp.copyFileFromAssets("setting.db", copy);

        }

        File setDir = new File(PageWerkzApp.getSyncDir() + "settings/");
        if (setDir.exists()) {
            File _orginalDB = new File(setDir, "setting.db");
            // A user's file is only ever made by this rename. An existing <userID>.db is kept as
            // it is, and setting.db is then left in place.
            File _userDB = new File(setDir, PageWerkzApp.getUserID() + ".db");
            if (!_userDB.exists()) {
                if (_orginalDB.exists()) {
                    _orginalDB.renameTo(_userDB);
                }
            }
            Timber.e("DB NEW NAME " + _userDB.getAbsolutePath());

            // Runs whenever settings/ exists, including when the user's file was already there.
            PageWerkzApp.setDBVersion(PageWerkzApp.DATABASE_VERSION);
        }

        // Copies the asset to settings/setting.db again. After a rename above, this puts a file
        // back at that path.
        PageWerkzApp.copyFileFromAssets("setting.db", copy);

        RestoreBooks(_books, _user);

    }

    /**
     * Reads main/hash.txt in the library folder line by line and joins the lines with '\n'. trim
     * then removes the final newline and any surrounding whitespace. A missing or unreadable file
     * gives "".
     */
    public static String readHashforLibrary() {
        File root = new File(PageWerkzApp.getLibraryDir() + "main");
        File hashFile = new File(root, "hash.txt");
        StringBuilder text = new StringBuilder();

        try {
            BufferedReader br = new BufferedReader(new FileReader(hashFile));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }

        return text.toString().trim();
    }

    /**
     * Computes the MD5 hash of the given file.
     *
     * @return String - hex encoded MD5 digest, empty if MD5 is unavailable
     */
    public static String generateMD5forLib(File file) throws IOException {
        String digest = "";
        try {
            // Create MD5 Hash
            MessageDigest digester = MessageDigest.getInstance("MD5");
            // file path
            byte[] byteArray = new byte[1024];
            int bytesCount = 0;

            // Reads in 1 KB chunks, so the file is never held whole in memory. A read error leaves
            // the method as an IOException, while a missing MD5 algorithm gives "".
            try (FileInputStream fis = new FileInputStream(file)) {
                while ((bytesCount = fis.read(byteArray)) != -1) {
                    digester.update(byteArray, 0, bytesCount);
                }
            }

            // get the hash value as byte array
            byte[] bytes = digester.digest();
            StringBuffer sb = new StringBuffer("");
            for (int i = 0; i < bytes.length; i++) {
                // Adding 0x100 forces three hex digits, and substring(1) keeps the last two. Every
                // byte therefore gives exactly two lowercase digits with a leading zero: 0x0a
                // becomes "10a" and then "0a". The full digest is 32 characters.
                sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16)
                        .substring(1));
            }
            digest = sb.toString().trim();
            System.out.println("Digest(in hex format):: "
                    + sb.toString());
            // return complete hash
            return digest;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return digest;
    }

    /**
     * Same hashing and hex encoding as the File overload, for main.zip in the library folder. A
     * missing file throws FileNotFoundException, which is an IOException.
     */
    public static String generateMD5forLib() throws IOException {
        String digest = "";
        String file = PageWerkzApp.getLibraryDir() + "/main.zip";
        try {
            // Create MD5 Hash
            MessageDigest digester = MessageDigest.getInstance("MD5");
            // file path
            byte[] byteArray = new byte[1024];
            int bytesCount = 0;

            try (FileInputStream fis = new FileInputStream(file)) {
                while ((bytesCount = fis.read(byteArray)) != -1) {
                    digester.update(byteArray, 0, bytesCount);
                }
            }

            // get the hash value as byte array
            byte[] bytes = digester.digest();
            StringBuffer sb = new StringBuffer("");
            for (int i = 0; i < bytes.length; i++) {
                sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16)
                        .substring(1));
            }
            digest = sb.toString().trim();
            System.out.println("Digest(in hex format):: "
                    + sb.toString());
            // return complete hash
            return digest;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return digest;
    }

    /**
     * Formats now in UTC with milliseconds and a literal Z. This is the same pattern readFormat
     * parses, so checkDate can read the output back.
     */
    public static String getCurrentUTCTime() {

        Date _curDate = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        String nowAsISO = formatter.format(_curDate);
        System.out.println(nowAsISO);

        return nowAsISO;

    }

    /**
     * Reads every field from a book object first. A missing key throws JSONException, which is
     * logged, and nothing is written. It then opens <userID>.db and inserts one books row per
     * element of the Classes array; an empty array writes nothing. CONFLICT_REPLACE swaps in the
     * new row when it clashes with an existing one on a unique constraint of the table.
     * UpdateAvailable and isUpdate are always "0", and Width is always "150".
     */
    public static void saveBook(JSONObject _book) {

        try {
            final String _idBook;
            final String _bookName;
            final String _version;
            final String _url;
            final String _color;
            final String _imageUrl;
            final String _thumbnail;
            final String _numPages;
            final String _visibality;
            final String _MD5;
            final String _class;
            final String _releaseDate;
            final String _updateAvailable;
            final String _size;
            final String _des;
            final String _versionReleaseDate;
            final String _isUpdate;
            final String _OnlineRequired;
            final String _MobileSupport;
            final int _FullScreenSupport;
            final int _ReadingMode;

            _idBook = _book.getString("idBook");
            _bookName = _book.getString("Book");
            _version = _book.getString("Version");
            _url = _book.getString("Url");
            _color = _book.getString("Color");
            _imageUrl = _book.getString("ImageUrl");
            _thumbnail = _book.getString("Thumbnail");
            _numPages = _book.getString("NumPages");
            _visibality = _book.getString("Visibality");
            _MD5 = _book.getString("MD5");
            _class = _book.getString("Classes");
            _releaseDate = _book.getString("ReleaseDate");
            _updateAvailable = "0";
            _size = _book.getString("Size");
            _des = _book.getString("Description");
            _versionReleaseDate = _book.getString("VersionReleaseDate");
            _isUpdate = "0";
            _OnlineRequired = _book.getString("OnlineRequired");
            _MobileSupport = _book.getString("MobileSupport");
            _FullScreenSupport = _book.getInt("FullscreenMode");
            _ReadingMode = _book.getInt("ReadingMode");

            SQLiteDatabase _db = null;

            try {

                String _sourceDatabase = PageWerkzApp.getSyncDir()
                        + "settings/" + PageWerkzApp.getUserID() + ".db";

                Timber.e("TipTap");
                Timber.e("DB Path" + _sourceDatabase + "***");


                // An SQLiteException from opening the file is not a JSONException, so neither
                // catch below handles it and it reaches the caller.
                _db = SQLiteDatabase.openDatabase(_sourceDatabase, null,
                        SQLiteDatabase.NO_LOCALIZED_COLLATORS);

                // Classes arrives as a string holding a JSON array. Each element needs name,
                // idClass and endDate. A missing key ends the loop at that element, and rows
                // already inserted are kept.
                JSONArray _mClass = new JSONArray(_class);

                // one row per class the book belongs to
                for (int i = 0; i < _mClass.length(); i++) {

                    final ContentValues _values = new ContentValues();
                    _values.put("idBook", String.valueOf(_idBook));
                    _values.put("Book", String.valueOf(_bookName));
                    _values.put("Version", String.valueOf(_version));
                    _values.put("Url", String.valueOf(_url));
                    _values.put("Color", String.valueOf(_color));
                    _values.put("ImageUrl", String.valueOf(_imageUrl));
                    _values.put("Thumbnail", String.valueOf(_thumbnail));
                    _values.put("NumPages", String.valueOf(_numPages));
                    _values.put("Visibality", String.valueOf(_visibality));
                    _values.put("MD5", String.valueOf(_MD5));
                    _values.put("Width", "150");
                    _values.put("ReleaseDate", String.valueOf(_releaseDate));
                    _values.put("UpdateAvailable", _updateAvailable);
                    _values.put("size", String.valueOf(_size));
                    _values.put("Description",
                            String.valueOf(_des));
                    _values.put("VersionReleaseDate",
                            String.valueOf(_versionReleaseDate));
                    _values.put("isUpdate", _isUpdate);
                    _values.put("OnlineRequired", String.valueOf(_OnlineRequired));
                    _values.put("MobileSupport", String.valueOf(_MobileSupport));
                    _values.put("ReadingMode", _ReadingMode);
                    _values.put("FullscreenMode", _FullScreenSupport);
                    _values.put("ClassName", String.valueOf(_mClass.getJSONObject(i).getString("name")));
                    _values.put("idClass", String.valueOf(_mClass.getJSONObject(i).getString("idClass")));
                    _values.put("endDate", String.valueOf(_mClass.getJSONObject(i).getString("endDate")));

                    _db.insertWithOnConflict("books", null, _values,
                            SQLiteDatabase.CONFLICT_REPLACE);

                    Timber.e("BOOK INSERTED");

                }

            } catch (JSONException ex) {
                ex.printStackTrace();
            } finally {
                // Runs on both normal and JSON-failure paths, so the database is closed either
                // way.
                if (_db != null && _db.isOpen())
                    _db.close();
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Turns every books row of <userID>.db into a JSON object and returns them as the array that
     * RestoreBooks reads. If anything fails, the rows collected so far are returned. If the file
     * cannot be opened, the array is empty.
     */
    public static JSONArray BackUpBooks() {

        JSONArray _books = new JSONArray();

        SQLiteDatabase _db = null;
        Cursor dsBooks = null;

        try {
            String _sourceDatabase = PageWerkzApp.getSyncDir()
                    + "settings/" + PageWerkzApp.getUserID() + ".db";

            _db = SQLiteDatabase.openDatabase(_sourceDatabase, null,
                    SQLiteDatabase.NO_LOCALIZED_COLLATORS);

            dsBooks = _db.rawQuery(
                    String.format("SELECT * FROM books"),
                    null);
            if (dsBooks.moveToFirst()) {
                do {

                    JSONObject _book = new JSONObject();

                    // Each named column must exist. If getColumnIndex gives -1, getString throws,
                    // the catch below ends the loop, and only rows already added are returned.
                    String _idBook = dsBooks.getString(dsBooks.getColumnIndex("idBook"));
                    String _bBook = dsBooks.getString(dsBooks.getColumnIndex("Book"));
                    String _bVrsn = dsBooks.getString(dsBooks.getColumnIndex("Version"));
                    String _burl = dsBooks.getString(dsBooks.getColumnIndex("Url"));
                    String _bc = dsBooks.getString(dsBooks.getColumnIndex("Color"));
                    String _bImg = dsBooks.getString(dsBooks.getColumnIndex("ImageUrl"));
                    String _bNum = dsBooks.getString(dsBooks.getColumnIndex("NumPages"));
                    String _bvisi = dsBooks.getString(dsBooks.getColumnIndex("Visibality"));
                    String _bMd5 = dsBooks.getString(dsBooks.getColumnIndex("MD5"));
                    String _bWidth = dsBooks.getString(dsBooks.getColumnIndex("Width"));
                    String _bTeacher = dsBooks.getString(dsBooks.getColumnIndex("Teacher"));
                    String _bClassName = dsBooks.getString(dsBooks.getColumnIndex("ClassName"));
                    String _bidClass = dsBooks.getString(dsBooks.getColumnIndex("idClass"));
                    String _bCurpage = dsBooks.getString(dsBooks.getColumnIndex("CurrentPage"));
                    String _bisL = dsBooks.getString(dsBooks.getColumnIndex("isLaunched"));
                    String _bRD = dsBooks.getString(dsBooks.getColumnIndex("ReleaseDate"));
                    // Cursor column lookups are case-sensitive: the column is "UpdateAvailable".
                    String _bUVA = dsBooks.getString(dsBooks.getColumnIndex("UpdateAvailable"));
                    String _bClass = dsBooks.getString(dsBooks.getColumnIndex("Class"));
                    String _bED = dsBooks.getString(dsBooks.getColumnIndex("endDate"));
                    String _bSize = dsBooks.getString(dsBooks.getColumnIndex("Size"));
                    String _bDes = dsBooks.getString(dsBooks.getColumnIndex("Description"));

                    String _bThu = dsBooks.getString(dsBooks.getColumnIndex("Thumbnail"));

                    String _VRD = dsBooks.getString(dsBooks.getColumnIndex("VersionReleaseDate"));
                    String _isUpdate = dsBooks.getString(dsBooks.getColumnIndex("isUpdate"));
                    String _isSample = dsBooks.getString(dsBooks.getColumnIndex("isSample"));

                    String _OnlineRequired = dsBooks.getString(dsBooks.getColumnIndex("OnlineRequired"));

                    String _MobileSupport = dsBooks.getString(dsBooks.getColumnIndex("MobileSupport"));

                    int _ReadingMode = dsBooks.getInt(dsBooks.getColumnIndex("ReadingMode"));

                    int _FullScreenMode = dsBooks.getInt(dsBooks.getColumnIndex("FullscreenMode"));

                    _book.put("idBook", _idBook);
                    _book.put("Book", _bBook);
                    _book.put("Version", _bVrsn);
                    _book.put("Url", _burl);
                    _book.put("Color", _bc);
                    _book.put("ImageUrl", _bImg);
                    _book.put("NumPages", _bNum);
                    _book.put("Visibality", _bvisi);
                    _book.put("MD5",
                            _bMd5);
                    _book.put("Width", _bWidth);
                    _book.put("Teacher", _bTeacher);
                    _book.put("ClassName", _bClassName);
                    _book.put("idClass", _bidClass);
                    _book.put("CurrentPage", _bCurpage);
                    _book.put("isLaunched", _bisL);
                    _book.put("ReleaseDate", _bRD);
                    // Stored under updateAvailable with a lower-case u, which is the key
                    // RestoreBooks reads back.
                    _book.put("updateAvailable", _bUVA);
                    _book.put("Class", _bClass);
                    _book.put("endDate", _bED);
                    _book.put("Size", _bSize);
                    _book.put("Description", _bDes);
                    _book.put("Thumbnail", _bThu);
                    _book.put("VersionReleaseDate", _VRD);
                    _book.put("isUpdate", _isUpdate);
                    _book.put("isSample", _isSample);

                    _book.put("OnlineRequired", _OnlineRequired);
                    _book.put("MobileSupport", _MobileSupport);
                    _book.put("ReadingMode", _ReadingMode);
                    _book.put("FullscreenMode", _FullScreenMode);

                    _books.put(_book);

                } while (dsBooks.moveToNext());
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (_db != null) {
                _db.close();
            }
            if (dsBooks != null) {
                dsBooks.close();
            }
        }

        Timber.i("BACKUP BOOKS " + _books.toString());

        return _books;

    }

    /**
     * Every users row writes the same two keys, so the result holds only the last row's userName
     * and eulaFlag. No rows or an error gives an empty object.
     */
    public static JSONObject BackUpUser() {

        JSONObject _us = new JSONObject();
        SQLiteDatabase _db = null;
        Cursor ds = null;
        try {

            String _sourceDatabase = PageWerkzApp.getSyncDir()
                    + "settings/" + PageWerkzApp.getUserID() + ".db";

            _db = SQLiteDatabase.openDatabase(_sourceDatabase, null,
                    SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            ds = _db.rawQuery("SELECT * FROM users", null);
            if (ds.moveToFirst()) {
                do {
                    String _userName = ds.getString(ds
                            .getColumnIndex("userName"));
                    String _eulaFlag = ds.getString(ds
                            .getColumnIndex("eulaFlag"));

                    _us.put("userName", _userName);
                    _us.put("eulaFlag", _eulaFlag);

                } while (ds.moveToNext());
            }

        } catch (Exception ex) {

            ex.printStackTrace();
        } finally {
            if (_db != null) {
                _db.close();
            }
            if (ds != null) {
                ds.close();
            }
        }

        Timber.i("BACKUP USER " + _us.toString());

        return _us;

    }

    /**
     * For each book, it upserts a books row and then upserts the user record from _user. An empty
     * array writes nothing, not even the user. A missing key throws JSONException and stops at
     * that book, while rows already written stay. CONFLICT_REPLACE applies to both tables.
     */
    public static void RestoreBooks(JSONArray _books, JSONObject _user) {

        if (_books.length() > 0) {

            SQLiteDatabase _db = null;

            try {

                String _sourceDatabase = PageWerkzApp.getSyncDir()
                        + "settings/" + PageWerkzApp.getUserID() + ".db";

                Timber.e("TipTap");
                Timber.e("DB Path" + _sourceDatabase + "***");

                _db = SQLiteDatabase.openDatabase(_sourceDatabase, null,
                        SQLiteDatabase.NO_LOCALIZED_COLLATORS);

                for (int i = 0; i < _books.length(); i++) {

                    JSONObject _book = _books.getJSONObject(i);

                    String _idBook, _bookName, _version, _url, _color, _imageUrl, _thumbnail, _numPages, _visibality, _MD5, _width, _className, _idClass, _currentPage, _isLaunched, _releaseDate, _updateAvailable, _size, _description, _versionReleaseDate, _isUpdate, _isSample, _endDate;
                    int _readingMode;
                    boolean _onlineRequired, _mobileSupport;
                    _idBook = _book.getString("idBook");
                    _bookName = _book.getString("Book");
                    _version = _book.getString("Version");
                    _url = _book.getString("Url");
                    _color = _book.getString("Color");
                    _imageUrl = _book.getString("ImageUrl");
                    _numPages = _book.getString("NumPages");
                    _visibality = _book.getString("Visibality");
                    _MD5 = _book.getString("MD5");
                    _width = _book.getString("Width");
                    _className = _book.getString("ClassName");
                    _idClass = _book.getString("idClass");
                    _currentPage = _book.getString("CurrentPage");
                    _isLaunched = _book.getString("isLaunched");
                    _releaseDate = _book.getString("ReleaseDate");
                    _updateAvailable = _book.getString("updateAvailable");
                    _size = _book.getString("Size");
                    _description = _book.getString("Description");
                    _thumbnail = _book.getString("Thumbnail");
                    _versionReleaseDate = _book.getString("VersionReleaseDate");
                    _isUpdate = _book.getString("isUpdate");

                    _isSample = "false";
                    // isSample is optional and defaults to "false". When present, getString gives
                    // its text form, so a JSON boolean true becomes "true".
                    if (_book.has("isSample"))
                        _isSample = _book.getString("isSample");

                    // sample books have no end date
                    _endDate = "";
                    // parseBoolean is true only for "true" in any letter case. Any other text
                    // counts as not a sample, and endDate is then required.
                    if (Boolean.parseBoolean(_isSample)) {
                        Timber.e("End date is empty");
                    } else {
                        _endDate = _book.getString("endDate");
                    }

                    // getBoolean accepts a boolean or the strings "true" and "false" in any case,
                    // and throws for anything else. The values are stored as the text "true" or
                    // "false".
                    _onlineRequired = _book.getBoolean("OnlineRequired");
                    _mobileSupport = _book.getBoolean("MobileSupport");
                    _readingMode = _book.getInt("ReadingMode");

                    final ContentValues _values = new ContentValues();

                    //Table "books"
                    _values.put("idBook", String.valueOf(_idBook));
                    _values.put("Book", String.valueOf(_bookName));
                    _values.put("Version", String.valueOf(_version));
                    _values.put("Url", String.valueOf(_url));
                    _values.put("Color", String.valueOf(_color));
                    _values.put("ImageUrl", String.valueOf(_imageUrl));
                    _values.put("NumPages", String.valueOf(_numPages));
                    _values.put("Visibality", String.valueOf(_visibality));
                    _values.put("MD5", String.valueOf(_MD5));
                    _values.put("Width", String.valueOf(_width));
                    _values.put("ClassName", String.valueOf(_className));
                    _values.put("idClass", String.valueOf(_idClass));
                    _values.put("CurrentPage", String.valueOf(_currentPage));
                    _values.put("isLaunched", String.valueOf(_isLaunched));
                    _values.put("ReleaseDate", String.valueOf(_releaseDate));
                    _values.put("updateAvailable",
                            String.valueOf(_updateAvailable));

                    // Leaving endDate out means the inserted row takes the column's default. Since
                    // REPLACE deletes the clashing row before inserting, an older endDate is not
                    // carried over.
                    if (!_endDate.equalsIgnoreCase("")) {
                        _values.put("endDate", String.valueOf(_endDate));
                    }
                    
                    _values.put("Size", String.valueOf(_size));
                    _values.put("Description", String.valueOf(_description));
                    _values.put("Thumbnail", String.valueOf(_thumbnail));
                    _values.put("VersionReleaseDate",
                            String.valueOf(_versionReleaseDate));
                    _values.put("isUpdate", String.valueOf(_isUpdate));
                    _values.put("isSample", String.valueOf(_isSample));

                    _values.put("OnlineRequired", String.valueOf(_onlineRequired));
                    _values.put("MobileSupport", String.valueOf(_mobileSupport));
                    _values.put("ReadingMode", String.valueOf(_readingMode));
                    _values.put("FullscreenMode", _book.getInt("FullscreenMode"));

                    _db.insertWithOnConflict("books", null, _values,
                            SQLiteDatabase.CONFLICT_REPLACE);

                    Timber.e("BOOK INSERTED");

                    // user

                    String _userName = _user.getString("userName");
                    String _eulaFlag = _user.getString("eulaFlag");

                    // Cleared so that no book columns are carried into the users insert.
                    _values.clear();

                    _values.put("userName", String.valueOf(_userName));
                    _values.put("eulaFlag", String.valueOf(_eulaFlag));

                    _db.insertWithOnConflict("users", null, _values,
                            SQLiteDatabase.CONFLICT_REPLACE);
                }

            } catch (JSONException ex) {
                ex.printStackTrace();
            } finally {
                if (_db != null && _db.isOpen())
                    _db.close();
            }

        }

    }

    /**
     * Wraps each element in double quotes and joins them with Arrays.toString, which adds brackets
     * and ", " separators. {"a","b"} gives ["a", "b"], and an empty array gives "[]".
     */
    public static String addQuotes(String[] _value) {

        String[] addedQuotes = new String[_value.length];
        for (int i = 0; i < _value.length; i++) {
            addedQuotes[i] = "\"" + _value[i] + "\"";
        }
        String modifiedString = Arrays.toString(addedQuotes);

        Timber.e("ADDED QUOTES" + modifiedString);

        return modifiedString;

    }

    /**
     * Returns true only when the date has already passed. The text "null", or a date that cannot
     * be parsed, gives false. The date is a UTC time; the shared static readFormat quotes the 'Z',
     * so its zone is set to UTC before parsing.
     */
    public static boolean checkDate(String _closeDateOnline) {

        boolean _close = false;

        // Uses equals on the argument, so it must not be null.
        if (!_closeDateOnline.equals("null")) {

            Date today_date = new Date();
            Date close_date = new Date();

            try {
                // The UTC zone stays set on the shared formatter for every later use of
                // readFormat.
                readFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                close_date = readFormat.parse(_closeDateOnline);
                Timber.i("CLOSE DATE " + close_date.toString());
                // today_date was taken before parsing. A close time equal to it is not counted as
                // passed.
                if (today_date.after(close_date)) {
                    Timber.i("TODAY IS OVER CLOSE DATE");
                    _close = true;
                } else {
                    _close = false;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

        }

        return _close;

    }

    /**
     * Returns a list string with comma separated
     * values.
     *
     * Example:
     * ["Singapore","Malaysia","Indonesia"]
     * will be comma separated as
     * Singapore,Malaysia,Indonesia
     *
     * @param values String[] to be changed to CSV.
     * @return String with CSV.
     */
    public static String getCSV(String[] values) {
        String _csv = "";

        // An empty array gives "", so the trailing-comma removal below never runs on an empty
        // builder. Each element is followed by a comma, and the last comma is removed: {a,b} gives
        // "a,b," and then "a,b". Null elements appear as the text null.
        if(values.length > 0){
            StringBuilder _joined = new StringBuilder();

            for (String s : values) {
                _joined.append(s);
                _joined.append(",");
            }
            _joined.deleteCharAt(_joined.length() - 1);
            _csv = _joined.toString();
        }
        return _csv;
    }

    /**
     * Local time in the device's default zone, with slashes in the date, for example 2024/01/31
     * 09:05:00.
     */
    public static String getCurrentDateTime() {

        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date date = new Date();
        return dateFormat.format(date);

    }

    /**
     * Opens <contents folder><contentID>/contents.db read-only and reports whether the Pages table
     * has a column named exactly PageNumDisplay. A missing file or table is caught and gives
     * false.
     */
    public static boolean isPageNumDisplayExist(String _contentID) {

        boolean isColoumnExist = false;

        String _db = PageWerkzApp.getContentsDir() + _contentID
                + File.separator + "contents.db";

        SQLiteDatabase contentsDB = null;

        try {
            // The two flags are distinct single-bit values, so adding them gives the same result
            // as OR.
            contentsDB = SQLiteDatabase.openDatabase(_db, null,
                    SQLiteDatabase.OPEN_READONLY
                            + SQLiteDatabase.NO_LOCALIZED_COLLATORS);

            // Column names come from the query's result description, so the answer is the same
            // even when the table has no rows.
            Cursor cursor = contentsDB.query("Pages", null, null, null,
                    null, null, null);

            String[] columnNames = cursor.getColumnNames();

            isColoumnExist = Arrays.asList(columnNames).contains(
                    "PageNumDisplay");
            cursor.close();

        } catch (Exception ex) {

            ex.printStackTrace();
        } finally {
            if (contentsDB != null)
                contentsDB.close();
        }

        return isColoumnExist;

    }

    /**
     * Scans the whole array and keeps overwriting the result, so the last element with a matching
     * idBook wins. It returns null when none matches. Elements that are not objects or lack idBook
     * are logged and skipped.
     */
    public static JSONObject searchByBookID(String _bookId, JSONArray array) {

        JSONObject foundBook = null;
        for (int i = 0; i < array.length(); i++) {
            try {
                if (array.getJSONObject(i).getString("idBook").equals(_bookId)) {

                    foundBook = array.getJSONObject(i);

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return foundBook;
    }

    /**
     * True only when the text from the last '.' on equals ".db", with case counted.
     * "x/contents.db" gives true, "x/a.DB" gives false, and ".db" gives false because the dot must
     * come after the first character.
     */
    public static boolean checkFileExtension(String _path) {

        String extension = "";

        int i = _path.lastIndexOf(".");

        if (i > 0) {
            extension = _path.substring(i);
        }

        return extension.equals(".db");

    }

    /**
     * True only when free space on the data partition is more than 2.5 times the zip size. A 100
     * MB zip needs more than 250 MB free. The comparison is done in double.
     */
    public static boolean checkEnoughSpace(long _zipSize) {


        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        long availSize = availableBlocks * blockSize;

        Timber.d("AVAI SIZE " + availSize, "TOTOAL SIZE " + (_zipSize * 2.5));

        return availSize > (_zipSize * 2.5);

    }

    public static boolean isValidEmail(String target) {

        String _regex = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        Pattern _pattern = Pattern.compile(_regex);
        Matcher _matcher = _pattern.matcher(target);
        return _matcher.matches();

    }

    /**
     * Multiplies and truncates toward zero: 0.75 × 150 = 112.5, which gives 112.
     */
    public static int getRatioDimen(double ratio, int dimen)
    {
        return (int)(dimen * ratio);
    }

}

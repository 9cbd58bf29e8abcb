/*
 * Lists the device's Google accounts that look like e-mail addresses and saves the chosen one in
 * Config and in MainActivity.androidId. It also checks whether a map file is licensed for an
 * account. CheckLicense reads the first 100 bytes of a .zv file, or of the first .zv entry in a
 * .zv3d zip, and takes the text between "<c>" and the next comma. It appends the e-mail and a
 * fixed string, hashes the result with MD5, and looks for the first 10 hex characters in the
 * Config "licenses" value.
 */
package com.solrator.mapsai;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class PhoneAccount {
    List<String> phoneAccounts;
    Context context;
    String activeAccount = "";

    public PhoneAccount(Context context){
        this.context = context;
    }

    public List<String> getPhoneAccounts(){

        // Only accounts of type com.google are considered, and a name needs both '@' and '.' to be
        // kept.
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");

        List<String> possibleEmails = new LinkedList<String>();
        for (Account account : accounts) {

            if (account.name.contains("@") && account.name.contains(".")){
                possibleEmails.add(account.name);
            }
        }
        phoneAccounts = possibleEmails;

        return phoneAccounts;
    }

    /**
     * Reads Config on every call instead of using the cached field.
     */
    public String getActiveAccount(){
        Config config = new Config(context);
        activeAccount = config.readConfigValue("activeGoogleAccount");
        return activeAccount;
    }

    public void setActiveAccount(String account){
        Config config = new Config(context);
        config.changeConfigValue("activeGoogleAccount", account);
        // Also published to the static MainActivity.androidId so other code sees the new account
        // at once.
        MainActivity.androidId = account;
        activeAccount = account;
    }

    /**
     * Any failure returns the array of empty strings. Element 2 is never assigned here, and other
     * file extensions leave data empty, so no license is found.
     */
    public String[] CheckLicense(String file_path, String email){
        String data = "";
        String[] returnValue ={"","",""}; // <0> Vertė:ok arba tuščia, <1> licencijos numeris.

        // Pasiimam "descriptions" dalį:
        if(file_path.endsWith(".zv")) {
            try {
                FileInputStream fis = new FileInputStream(file_path);
                // read may return fewer than 100 bytes; the rest stay zero, which is harmless
                // because only the text before the first comma is used.
                byte[] b = new byte[100];
                fis.read(b); // tikrinam tik pirmus 100 simbolių iš failo.
                fis.close();
                data = new String(b);
            } catch (Exception e) {
                return returnValue; // jei kas nors negerai, grąžinam tuščius duomenis.
            }
        }
        else if(file_path.endsWith(".zv3d")){
            try {
                FileInputStream fis = new FileInputStream(file_path);
                ZipInputStream zipIs = new ZipInputStream(new BufferedInputStream(fis));
                ZipEntry ze;
                try {
                    // Stops at the first entry whose name ends in .zv and reads up to 100 bytes of
                    // it.
                    while ((ze = zipIs.getNextEntry()) != null) {
                        if (ze.getName().endsWith(".zv")) {
                            byte[] b = new byte[100];
                            zipIs.read(b);
                            data = new String(b);
                            break;
                        }
                    }
                } finally {
                    zipIs.close();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // Susirandam description mazą dalį ir apie tai:
        try {
            // Example: for "xx<c>AB12,yy", the first substring leaves "<c>AB12,yy", the comma is
            // at 7, and substring(3,7) gives "AB12". A missing "<c>" or comma gives -1, and
            // substring then throws.
            int tag_start = data.indexOf("<c>");
            data = data.substring(tag_start);
            int tag_end = data.indexOf(",");
            data = data.substring(3, tag_end); // pašalinam "<c>" žymę
            data += email + "ZvejysVisagalis"; // Pridedam google account id bei tekstą, kurį norim užkoduoti
            data = md5(data); // uzkodojam md5 metodu
            // Uses the first 10 of the 32 hex characters. If md5 returns null this throws, and the
            // catch leaves the result empty.
            data = data.substring(0,10); // Imam pirmus 10 simbolių
            returnValue[1] = data;
            String myLicenses = (new Config(this.context)).readConfigValue("licenses");
            // A plain substring test, so the code may sit anywhere in the stored licenses string.
            if (myLicenses.contains(data)){
                returnValue[0] = "ok";
            }
        }catch(Exception e){
        }
        return returnValue;
    }

    /**
     * Hashes the default-charset bytes of s and returns lowercase hex, two characters per byte, 32
     * in all; returns null only if MD5 is unavailable.
     */
    private String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            digest.reset();
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder(messageDigest.length << 1);
            for (int i = 0, len = messageDigest.length; i < len; i++) {
                // High nibble first, then low nibble; for example, byte 0x3A becomes "3a".
                int displayDigit = (messageDigest[i] & 0xF0) >> 4;
                hexString.append(Character.forDigit(displayDigit, 16));
                displayDigit = messageDigest[i] & 0xF;
                hexString.append(Character.forDigit(displayDigit, 16));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}

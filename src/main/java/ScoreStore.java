/*
 * Wraps a MIDP RecordStore of strings, one string per record, written with
 * DataOutputStream.writeUTF and read back with readUTF. Callers number records from 0 while record
 * IDs start at 1, so every indexed method adds 1. Errors are printed and swallowed instead of
 * thrown: a failed write leaves the store unchanged, and readString returns an empty string when
 * decoding fails.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

//存储分数
public class ScoreStore {

       /**
        * Stays null when the constructor cannot open the store; the write methods and closeStore
        * check for that.
        */
       private RecordStore recordStore = null;

       /**
        * Creates the store if it is missing. If opening fails, recordStore stays null:
        * getRecordCount then returns 0 because it catches every exception, and the writes and
        * closeStore do nothing.
        */
       public ScoreStore(String name) {
               try {
                       recordStore = RecordStore.openRecordStore(name,
                               true);
               } catch (RecordStoreException e) {
                       e.printStackTrace();

               }
       }

       /**
        * 添加一行
        */
       public void appendString(String in) {
               if (recordStore == null) {
                       return;
               }
               ByteArrayOutputStream bout = new ByteArrayOutputStream();
               DataOutputStream out = new DataOutputStream(bout);

               byte[] buf = null;
               try {
                       // writeUTF puts a 2-byte length before the modified UTF-8 bytes, which is
                       // the layout readUTF expects back.
                       out.writeUTF(in);
               } catch (IOException e) {

                       e.printStackTrace();
               }
               buf = bout.toByteArray();
               try {
                       // Appends under the next free record ID; because deleted IDs are not
                       // reused, slot i matches ID i + 1 only while no record has been deleted.
                       recordStore.addRecord(buf, 0, buf.length);
               } catch (RecordStoreException e) {

                       e.printStackTrace();
               }
       }

       public void closeStore() {
               if (recordStore == null) {
                       return;
               }
               try {
                       // Once closed, the store must be reopened through a new ScoreStore before
                       // it can be used again.
                       recordStore.closeRecordStore();
               } catch (RecordStoreException e) {

                       e.printStackTrace();
               }
       }

       public int getRecordCount() {
               int result = 0;
               try {
                       // loadScores uses this count to decide how many of its ten slots to read.
                       result = recordStore.getNumRecords();
               } catch (Exception e) {
               }
               return result;
       }

       public String readString(int index) {
               String result = "";
               byte[] buffer = null;
               try {
                       // Index 0 reads record ID 1, the first record added.
                       buffer = recordStore.getRecord(index + 1);
               } catch (RecordStoreException e) {

                       e.printStackTrace();
               }

               ByteArrayInputStream bin = new ByteArrayInputStream(buffer);
               DataInputStream in = new DataInputStream(bin);

               try {
                       // If decoding fails, result keeps its empty-string start value.
                       result = in.readUTF();
               } catch (Exception e) {

                       e.printStackTrace();
               }

               return result;
       }

       public void updateString(String in, int index) {
               if (recordStore == null) {
                       return;
               }
               ByteArrayOutputStream bout = new ByteArrayOutputStream();
               DataOutputStream out = new DataOutputStream(bout);

               byte[] buf = null;
               try {
                       out.writeUTF(in);
               } catch (IOException e) {
                       e.printStackTrace();
               }
               buf = bout.toByteArray();
               try {
                       // Replaces the record in place; an ID that does not exist raises
                       // InvalidRecordIDException, a RecordStoreException, which is printed and
                       // ignored.
                       recordStore.setRecord(index + 1, buf, 0, buf.length);
               } catch (RecordStoreException e) {
                       e.printStackTrace();
               }
       }
}

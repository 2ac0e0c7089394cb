/*
 * Keeps the settings in a single record made of four ints: sound flag, vibration flag, hintCount
 * and level. loadSettings reads that record into the midlet's fields, or writes defaults when the
 * store has no records. saveSettings deletes the whole store and recreates it, so the one record
 * it adds is again the first ID. Both methods swallow store errors, leaving the fields as they
 * were.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class SettingsStore {

  private GameMIDlet app;

  public SettingsStore(GameMIDlet app) {
    this.app = app;
  }

  public void loadSettings() {

    try {
        // The create flag makes the store exist after this call, which saveSettings needs for its
        // delete.
        RecordStore store = RecordStore.openRecordStore("MahjongSolitaireDeluxe", true);

        if (store.getNumRecords() > 0) {
          ByteArrayInputStream bin = new ByteArrayInputStream(
              store.getRecord(1));
          DataInputStream din = new DataInputStream(bin);

          // Any stored value other than 1 reads as off.
          if (din.readInt() == 1) {
            app.soundOn = true;
          } else {
            app.soundOn = false;
          }
          if (din.readInt() == 1) {
            app.vibrationOn = true;
          } else {
            app.vibrationOn = false;
          }
          app.hintCount = din.readInt();
          app.level = din.readInt();
          store.closeRecordStore();
        } else {
          System.out.println("Load Default");
          store.closeRecordStore();

          app.soundOn = true;
          app.vibrationOn = true;
          app.hintCount = 0;
          app.level = 0;

          // Called after the store is closed, because deleting an open store throws.
          saveSettings();
        }

    	} catch (RecordStoreException rex) {
    	} catch (IOException ex) {
    	}

  }

  public void saveSettings() {
  	ByteArrayOutputStream bo = new ByteArrayOutputStream();
  	DataOutputStream bd = new DataOutputStream(bo);
  	RecordStore store = null;

  	try {
    	// deleteRecordStore throws when the store is missing, which lands in the
    	// RecordStoreException branch before anything is written.
    	RecordStore.deleteRecordStore("MahjongSolitaireDeluxe");
      store = RecordStore.openRecordStore("MahjongSolitaireDeluxe", true);

      if (app.soundOn) {
        bd.writeInt(1);
      } else {
        bd.writeInt(0);
      }
      if (app.vibrationOn) {
        bd.writeInt(1);
      } else {
        bd.writeInt(0);
      }

      bd.writeInt(app.hintCount);
      bd.writeInt(app.level);

    	// Four ints make a 16-byte record, written in the same order loadSettings reads them.
    	byte[] data = bo.toByteArray();

      store.addRecord(data, 0, data.length);
      store.closeRecordStore();
    } catch (IOException ex) {
    	System.out.println("SaveSetting: " + ex.getMessage());
    } catch (RecordStoreException rex) {
      System.out.println("SaveSetting: " + rex.getMessage());
      // store is still null if the delete or open threw, so there is nothing to close.
      if (store != null) {
        try {
          store.closeRecordStore();
        } catch (RecordStoreException closeEx) {
        }
      }
    }

  }
}

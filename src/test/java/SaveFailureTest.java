import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** When progress cannot be saved at start, entry 83 says so and the game goes on to the menu. */
public class SaveFailureTest
{
    @Test
    public void aFailedSaveShowsEntry83() throws Exception
    {
        Phone.startAfter(() -> {
            // A store whose first record is gone: record 1 can be neither read nor rewritten.
            RecordStore rs = RecordStore.openRecordStore("record130", true);
            // Two records, so deleting record 1 still leaves the store with one.
            rs.addRecord(new byte[62], 0, 62);
            rs.addRecord(new byte[62], 0, 62);
            rs.deleteRecord(1);
            rs.closeRecordStore();
        });
        Phone.waitFor(() -> PuzzleGame.introStage == 17 && TextDialog.cursor == 83);
        // The failure shows before the main menu: the screen is still 0.
        assertEquals(0, PuzzleGame.currentScreen);
        Phone.waitFor(() -> (Boolean) Phone.get(TextDialog.class, Phone.dialog(), "inMenu"));
        Phone.press(Phone.key(Canvas.FIRE));
        Phone.waitForMenu(1);
    }
}

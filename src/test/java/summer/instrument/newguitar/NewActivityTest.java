package summer.instrument.newguitar;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewActivityTest {

    static NewActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(NewActivity.class, intent).setup().get();
    }

    @Test
    public void start() {
        NewActivity activity = launch();
        assertEquals("Minuet in G - C. Petzold", ((TextView) activity.findViewById(R.id.btnSubject)).getText().toString());
    }
}

package summer.instrument.newguitar;

import android.content.Context;
import android.util.AttributeSet;

// The song's progress, 0 to 100 percent, as a horizontal filled bar
public class ProgressBar extends android.widget.ProgressBar {

	public ProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.progressBarStyleHorizontal);
	}

}

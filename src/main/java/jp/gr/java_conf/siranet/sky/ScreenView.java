package jp.gr.java_conf.siranet.sky;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The ad container of each screen: CustomRelativeLayout's daily touch limit, plus the context it was made with and
 * the name of the screen it sits on.
 */
public class ScreenView extends CustomRelativeLayout {
	protected Context context;
	private String screenId;

	public ScreenView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public void setScreenId(String screenId) {
		this.screenId = screenId;
	}
}

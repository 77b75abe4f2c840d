/*
 * Gives new-message alerts by vibrating and playing the default notification sound through a
 * stored context, and counts new messages. In this class the count only ever goes up, through
 * onNewMsg.
 */
package china.labourprotection.medianetwork.chat;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Vibrator;

import com.easemob.chat.EMMessage;

/**
 * 新消息提示：震动和提示音（通知栏由 MainActivity 发出）
 */
public class HXNotifier {
	private final Context appContext;
	private int newMsgCount;

	public HXNotifier(Context context) {
		appContext = context;
	}

	public void viberateAndPlayTone(EMMessage message) {
		Vibrator vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
		// Android pattern: wait 0 ms, vibrate 180 ms, pause 80 ms, vibrate 120 ms. An index of -1
		// plays it once with no repeat.
		vibrator.vibrate(new long[] { 0, 180, 80, 120 }, -1);
		Ringtone ringtone = RingtoneManager.getRingtone(appContext,
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		// getRingtone can return null when no sound resolves, so play is guarded.
		if (ringtone != null) {
			ringtone.play();
		}
	}

	/** 记下一条新消息 */
	public void onNewMsg(EMMessage message) {
		newMsgCount++;
	}

	public int getNewMsgCount() {
		return newMsgCount;
	}
}

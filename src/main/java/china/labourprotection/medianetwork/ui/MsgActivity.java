/*
 * Conversation list. Each refresh takes every stored chat conversation that has a last message,
 * sorts them newest first by that message's time, and makes one row from each with the partner's
 * id, nickname, avatar and last text. While resumed it listens for new-message events and
 * refreshes on the UI thread for any of them. Tapping a row opens ChatActivity with the partner's
 * id, nickname and avatar as extras.
 */
package china.labourprotection.medianetwork.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import china.labourprotection.medianetwork.R;
import china.labourprotection.medianetwork.chat.ChatActivity;
import china.labourprotection.medianetwork.chat.MsgEntity;

import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 消息（会话列表），最新的在前
 */
public class MsgActivity extends Activity implements EMEventListener {
	/**
	 * Rebuilt whole by refresh; the adapter and the click handler both index into it by position.
	 */
	private final List<MsgEntity> items = new ArrayList<MsgEntity>();
	private BaseAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg);
		ListView listView = (ListView) findViewById(R.id.msglistView);
		adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return items.size();
			}

			@Override
			public Object getItem(int position) {
				return items.get(position);
			}

			@Override
			public long getItemId(int position) {
				// The row id is the partner's account name parsed as a number.
				return items.get(position).getId();
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					// Only the row view is reused; its two text views are looked up again on every
					// bind.
					convertView = getLayoutInflater().inflate(R.layout.row_chat_history, parent, false);
				}
				MsgEntity entity = items.get(position);
				((TextView) convertView.findViewById(R.id.name)).setText(entity.title);
				((TextView) convertView.findViewById(R.id.message)).setText(entity.content);
				return convertView;
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MsgEntity entity = items.get(position);
				Intent intent = new Intent(MsgActivity.this, ChatActivity.class);
				// The parsed id goes back to a string for the userId extra, e.g. "1024" becomes
				// 1024 and then "1024".
				intent.putExtra("userId", String.valueOf(entity.getId()));
				intent.putExtra("fname", entity.title);
				intent.putExtra("fava", entity.avatar);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Unlike the chat screen, any new message triggers a refresh, because it may belong to any
		// conversation.
		EMChatManager.getInstance().registerEventListener(this,
				new EMNotifierEvent.Event[] { EMNotifierEvent.Event.EventNewMessage });
		refresh();
	}

	@Override
	protected void onPause() {
		EMChatManager.getInstance().unregisterEventListener(this);
		super.onPause();
	}

	@Override
	public void onEvent(EMNotifierEvent event) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				refresh();
			}
		});
	}

	private void refresh() {
		List<EMConversation> conversations = new ArrayList<EMConversation>();
		for (EMConversation conversation : EMChatManager.getInstance().getAllConversations().values()) {
			// Conversations with no messages are left out, which also keeps a null last message
			// away from the comparator.
			if (conversation.getLastMessage() != null) {
				conversations.add(conversation);
			}
		}
		Collections.sort(conversations, new Comparator<EMConversation>() {
			@Override
			public int compare(EMConversation a, EMConversation b) {
				// b is compared before a to sort in descending order: last-message times 100 and
				// 200 put the 200 conversation first.
				return Long.compare(b.getLastMessage().getMsgTime(), a.getLastMessage().getMsgTime());
			}
		});
		items.clear();
		for (EMConversation conversation : conversations) {
			EMMessage last = conversation.getLastMessage();
			// 对方的昵称头像：自己发的消息里是 nick2/avatar2，收到的是 nick/avatar
			boolean sent = last.direct == EMMessage.Direct.SEND;
			// With null as the default, a missing attribute gives a null title or avatar.
			String nick = last.getStringAttribute(sent ? "nick2" : "nick", null);
			String avatar = last.getStringAttribute(sent ? "avatar2" : "avatar", null);
			// Integer.parseInt needs the conversation's user name to be a decimal integer, and the
			// cast needs the last message to be text.
			items.add(new MsgEntity(Integer.parseInt(conversation.getUserName()), avatar, nick,
					((TextMessageBody) last.getBody()).getMessage()));
		}
		adapter.notifyDataSetChanged();
	}
}

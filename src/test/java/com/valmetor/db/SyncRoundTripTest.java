/*
 * Checks under Robolectric that the sequence numbers written through SyncInfoDataBase and
 * GroupListDataBase come back in the InfoSyncRequest that queryLoadSyncInfo builds.
 */
package com.valmetor.db;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.valmetor.util.LoginInfoUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import protocol.Im;

/** The sync state ImService keeps: seqs written as pushes arrive come back in the next InfoSyncRequest. */
@RunWith(RobolectricTestRunner.class)
public class SyncRoundTripTest {

	@Test
	public void storedSeqsFormTheNextSyncRequest() {
		Context context = RuntimeEnvironment.getApplication();
		// The group row inserted below carries the same user id, 10001, as this stored login.
		new LoginInfoUtil(context).PutLogInfo("10001", "t", 0L, "localhost", 9100, "");
		SyncInfoDataBase sync = new SyncInfoDataBase(context);
		sync.insert();
		sync.updateSyncInfo("friend_list_seq", 7);
		GroupListDataBase groups = new GroupListDataBase(context);
		groups.insert(3, 501, "群", "10001", "", 0, 0, 0, 0);
		groups.updateChatSeq(12, 501);

		// A fresh SyncInfoDataBase is used, so the check does not rest on the instance that did
		// the writes.
		Im.InfoSyncRequest req = new SyncInfoDataBase(context).queryLoadSyncInfo();
		assertEquals(7, req.getFriendListSeq());
		assertEquals(Long.valueOf(12), req.getGroupChatSeqMapMap().get(501));
		// Only the chat seq of group 501 was set, so its member seq is expected to read back as 0.
		assertEquals(Long.valueOf(0), req.getGroupMemberSeqMapMap().get(501));
	}
}

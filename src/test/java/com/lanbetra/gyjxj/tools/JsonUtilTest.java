/*
 * Checks that jsonToObjects turns a JSON array into one ResultEntity per element and fills userId
 * and message from each object's keys.
 */
package com.lanbetra.gyjxj.tools;

import com.lanbetra.gyjxj.beans.ResultEntity;

import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class JsonUtilTest {

	@Test
	public void jsonToObjectsReadsEachElementAsTheGivenClass() {
		List<ResultEntity> list = new JsonUtil<ResultEntity>()
				.jsonToObjects("[{\"userId\":7,\"message\":\"a\"},{\"userId\":9}]", ResultEntity.class);
		assertEquals(2, list.size());
		assertEquals(7, list.get(0).getUserId());
		assertEquals("a", list.get(0).getMessage());
		// The second element has no message key, so only its userId is checked.
		assertEquals(9, list.get(1).getUserId());
	}
}

/*
 * Checks DataStoreInDirectory on a temporary directory. A later set under an equal key must
 * replace the earlier one and survive opening a new store on the same directory. Reading must skip
 * files that fail to parse or carry another extension, while still accepting relaxed JSON.
 */
package im.common.datastore;

import im.common.Ensure;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;

import java.util.List;

import org.junit.Test;

public class DataStoreTests
	extends TestBase
{
	public static class Item
	{
		public final String name;
		public final int count;

		public Item(String name, int count)
		{
			this.name = name;
			this.count = count;
		}
	}

	@Test
	public void testSetReplacesAndSurvivesReopening()
	{
		try(TemporaryDirectory temp = TemporaryDirectory.create())
		{
			DataStore store = DataStoreInDirectory.inTemp(temp, "item");
			store.set(7, new Item("first", 1));
			// An int key and its string are the same key.
			store.set("7", new Item("second", 2));

			// A second store on the same directory and name, so the asserts check what reached the
			// files.
			DataStore reopened = DataStoreInDirectory.inTemp(temp, "item");
			assertEquals("second", Ensure.notNull(reopened.find("7", Item.class)).name);
			assertEquals(1, reopened.valuesAs(Item.class).toList().size());
			assertNull(reopened.find("8", Item.class));
		}
	}

	@Test
	public void testReadingSkipsBrokenFilesAndAcceptsRelaxedJson()
	{
		try(TemporaryDirectory temp = TemporaryDirectory.createWith(
			"1.item", "{\r\n  name: \"relaxed\",\r\n  \"count\": \"21\"\r\n}",
			"2.item", "{ \"name\": ",
			"3.other", "{ \"name\": \"other\", \"count\": 3 }"))
		{
			DataStore store = DataStoreInDirectory.inTemp(temp, "item");
			List<Item> items = store.valuesAs(Item.class).toList();
			// Only 1.item is expected: 2.item is cut-off JSON and 3.other has another extension.
			assertEquals(1, items.size());
			assertEquals("relaxed", items.get(0).name);
			assertEquals(21, items.get(0).count);
			assertNull(store.find("2", Item.class));
		}
	}
}

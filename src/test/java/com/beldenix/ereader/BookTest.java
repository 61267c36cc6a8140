/*
 * Checks how Book maps char offsets and page indexes to pagesets, using three pagesets.
 */
package com.beldenix.ereader;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BookTest
{
	public static Book bookOfThreePagesets()
	{
		Book book = new Book();
		// Each row is startChar, charCount, startPage, pageCount: chars 0–99 on pages 0–2, 100–249
		// on 3–6, 250–299 on page 7.
		long[][] sets = {{0, 100, 0, 3}, {100, 150, 3, 4}, {250, 50, 7, 1}};
		for (long[] set : sets)
		{
			PageSet pageSet = new PageSet();
			pageSet.startChar = set[0];
			pageSet.charCount = (int) set[1];
			pageSet.startPage = set[2];
			pageSet.pageCount = (int) set[3];
			book.pagesets.add(pageSet);
		}
		return book;
	}

	@Test
	public void thePagesetIsFoundByCharOffsetAndByPageIndex()
	{
		Book book = bookOfThreePagesets();
		// Returns the offset inside the found pageset: 120 − 100 = 20; 250 is the first char of
		// set 2, so 0; page 5 − 3 = 2.
		assertEquals(20, book.setCurrentPageset(120, Book.OFFSET.CURRENT_CHAR_OFFSET));
		assertEquals(1, book.currentPagesetIndex);
		assertEquals(0, book.setCurrentPageset(250, Book.OFFSET.CURRENT_CHAR_OFFSET));
		assertEquals(2, book.currentPagesetIndex);
		assertEquals(2, book.setCurrentPageset(5, Book.OFFSET.CURRENT_PAGE_INDEX));
		assertEquals(1, book.currentPagesetIndex);
		assertEquals(8, book.nbOfPages());

		book.currentOffset = 99;
		assertEquals(99, book.getCurrentPageset());
		assertEquals(0, book.currentPagesetIndex);
	}
}

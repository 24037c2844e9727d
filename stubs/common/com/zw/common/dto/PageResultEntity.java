package com.zw.common.dto;

import com.github.pagehelper.Page;

import java.util.List;

/**
 * Stand-in for the maker's com.zw.common library, which no registry serves: a page of rows with
 * its totals.
 */
public class PageResultEntity<T> extends ResultEntity<List<T>> {

  private final long total;
  private final int pageNum;
  private final int pageSize;

  private PageResultEntity(Page<T> page) {
    super(SUCCESS, SUCCESS_MESSAGE, page, null);
    this.total = page.getTotal();
    this.pageNum = page.getPageNum();
    this.pageSize = page.getPageSize();
  }

  public static <T> PageResultEntity<T> pageSuccess(Page<T> page) {
    return new PageResultEntity<>(page);
  }
}

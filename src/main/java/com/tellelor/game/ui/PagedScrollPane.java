/*
 * Horizontal scroll pane whose content is a single-row table, one cell per page. After a pan, drag
 * or fling ends, act snaps the view to centre the page under the scroll position and calls the
 * pageChanged hook if that page differs from the last one. draw adds a row of dots for the pages,
 * with the current one brighter.
 */
package com.tellelor.game.ui;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Array;
import com.tellelor.game.App;

public class PagedScrollPane extends ScrollPane{
	
	private static final int pageIconPadding = 32;
	private Table content;
	
	private int currentPage;
	/**
	 * Set while the user interacts, so that act snaps only once, on the first frame after the
	 * interaction ends.
	 */
	private boolean wasPanDragFling = false;

	public PagedScrollPane () {
		super(null);
		content = new Table();
		setActor(content);
	}

	public PagedScrollPane (Actor widget, ScrollPaneStyle style) {
		super(null, style);
		content = new Table();
		setActor(content);
	}

	public PagedScrollPane (Skin skin) {
		super(null, skin);
		content = new Table();
		setActor(content);
	}

	public PagedScrollPane (Skin skin, String styleName) {
		super(null, skin, styleName);
		content = new Table();
		setActor(content);
	}

	public Cell<Actor> addPage (Actor widget) {
		return content.add(widget).expandY().fillY();
	}

	@Override
	public void act (float delta) {
		super.act(delta);
		if (wasPanDragFling && !isPanning() && !isDragging() && !isFlinging()) {
			wasPanDragFling = false;
			scrollToPage();
			int currPage = getCurrentPage();
			if (currentPage != currPage) {
				pageChanged();
				currentPage = currPage;
			}
		} else if (isPanning() || isDragging() || isFlinging()) {
			wasPanDragFling = true;
		}
	}

	@Override
	public void setWidth (float width) {
		// Every page cell gets the pane's width so one page fills the view; the null check covers
		// calls made before content is assigned in the constructors.
		super.setWidth(width);
		if (content != null) {
			for (Cell cell : content.getCells())
				cell.width(width);
			content.invalidate();
		}
	}

	public void setPageSpacing (float pageSpacing) {
		if (content != null) {
			// Defaults apply to pages added later; existing cells are updated one by one.
			content.defaults().space(pageSpacing);
			for (Cell cell : content.getCells())
				cell.space(pageSpacing);
			content.invalidate();
		}
	}

	private void scrollToPage () {
		float width = getWidth();
		float scrollX = getScrollX();
		float maxX = getMaxX();
		// No snap happens while the view rests at either end of the scroll range.
		if (scrollX >= maxX || scrollX <= 0) return;
		Array<Actor> actors = content.getChildren();
		if (actors.size==0) return;
		float pageX=0f;
		float pageWidth = 0f;
		for (Actor actor : actors) {
			pageX = actor.getX();
			pageWidth = actor.getWidth();
			// Picks the first page whose midpoint lies right of scrollX and centres it. With
			// 400-wide pages at x 0, 400 and 800 and scrollX 250, page 0's midpoint of 200 is
			// passed but page 1's midpoint of 600 is not, so the scroll goes to 400. If no page
			// matches, the last page is used.
			if (scrollX < (pageX + pageWidth * 0.5f)) break;
		}
		setScrollX((MathUtils.clamp(pageX - (width - pageWidth) / 2, 0, maxX)));
	}
	
	public void scrollToPage(int page){
		Array<Actor> actors = content.getChildren();
		if (actors.size <= 0) return;
		// Out-of-range pages are clamped; for example, page 5 with 3 pages becomes 2.
		currentPage = MathUtils.clamp(page, 0, actors.size - 1);
		Actor child = actors.get(currentPage);
		float pageX = child.getX();
		float pageWidth = child.getWidth();
		setScrollX((MathUtils.clamp(pageX - (getWidth() - pageWidth) / 2, 0, getMaxX())));
	}
	
	public int getCurrentPage(){
		Array<Actor> actors = content.getChildren();
		// Returns -1 with no pages; otherwise it uses the same midpoint rule as the snap.
		if (actors.size <= 0) return -1;
		float scrollX = getScrollX();
		int page = 0;
		for (Actor actor : actors) {
			float pageX = actor.getX();
			float pageWidth = actor.getWidth();
			if (scrollX < (pageX + pageWidth * 0.5f)) return page;
			page++;
		}
		return actors.size-1;
	}
	
	public void setCurrentPage(int page){
		currentPage=page;
		// Assumes every page is App.clientWidth wide.
		setScrollX(currentPage*App.clientWidth);
	}
	
	@Override
	public void draw(Batch batch, float parentAlpha) {
		super.draw(batch, parentAlpha);
		Array<Actor> actors = content.getChildren();
		int pageAmount = actors.size;
		if (pageAmount <= 0) return;
		Actor child = actors.get(0);
		float pagePadding = pageIconPadding;
		// Dots are 32 apart and centred on the pane, so three dots start 32 left of centre; their
		// y follows the first page's y.
		float pageX = getX() + getWidth()/2 - (pageAmount-1)*pagePadding/2;
		float pageY = getY() + child.getY();
		float radius = 12;
		float currentX = 0;
		int currentPage = getCurrentPage();
		ShapeRenderer shapeRenderer = App.beginShape(batch, ShapeRenderer.ShapeType.Filled);
		shapeRenderer.setColor(1,1,1,0.3f);
		for (int i = 0; i < pageAmount; i++) {
			// The current page is skipped in this pass and drawn last at a higher alpha.
			if (i == currentPage) {
				currentX = pageX;
				pageX += pagePadding;
				continue;
			}
			shapeRenderer.ellipse(pageX-radius/2, pageY-radius/2, radius, radius);
			pageX += pagePadding;
		}
		shapeRenderer.setColor(1,1,1,0.6f);
		shapeRenderer.ellipse(currentX-radius/2, pageY-radius/2, radius, radius);
		App.endShape(batch);
	}
	
	/**
	 * Empty hook for subclasses, called from act after a snap lands on a different page.
	 */
	public void pageChanged(){
		
	}
	
}

/*
 * Ticker that scrolls text lines from right to left inside a clipped group. Lines for each path
 * come from the server into a static cache shared by all instances with that path, and are
 * refreshed once the cache's expiry passes. Lines given to pushLine are shown before cached ones.
 * Only one line starts at a time: the next begins when the current one has moved its own width
 * plus SPACING, while the current one keeps moving and is then removed.
 */
package com.tellelor.game.ui;

import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.MoveByAction;
import com.badlogic.gdx.scenes.scene2d.actions.RemoveActorAction;
import com.badlogic.gdx.scenes.scene2d.actions.RunnableAction;
import com.badlogic.gdx.utils.Align;
import com.tellelor.dic.Dic;
import com.tellelor.dic.DicNode;
import com.tellelor.game.App;
import com.tellelor.game.callback.ArgCallback;
import com.tellelor.game.callback.Callback;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class HeadLine extends ClipGroup {

	private static final float SPACING = 64f;
	private static final Map<String, LinesCache> cache = new HashMap<String, LinesCache>();
	private static final float SPEED = 160;

	public static class LinesCache {

		public ArrayList<Line> lines;
		public long expireTime;
		public String url;

		/**
		 * Fills lines from the server's reply, one Line per node with its content and url fields,
		 * in shuffled order; an empty or null reply keeps the old list.
		 */
		public synchronized void reload() {
			if( !App.instance.getConnectivityHelper().isNetworkConnected() ) {
				return;
			}
			App.instance.loadUrl(url, new ArgCallback<String>() {
				@Override
				public void call(String http) throws Exception {
					if( http == null || http.isEmpty() ) {
						return;
					}
					Dic dic = new Dic(new StringReader(http));
					List<DicNode> nodes = dic.getChildList();
					lines = new ArrayList<Line>(nodes.size());
					for( DicNode node : nodes ) {
						Line line = new Line();
						line.content = node.getString("content");
						line.url = node.getString("url");
						lines.add(line);
					}
					Collections.shuffle(lines);
				}
			});
			// The expiry is set when the request is made: 5*60*1000 is 300000 ms, so no new reload
			// is tried for five minutes, whatever the reply.
			expireTime = System.currentTimeMillis()+5*60*1000;
		}
		
	}

	public static class Line {
		public String content;
		public String url;
	}
	
	private LinesCache linesCache;
	private final LinkedList<Line> requestedLines = new LinkedList<HeadLine.Line>();
	private int colorWithoutUrl = 0xffffffff;
	private int colorWithUrl = 0x0fe50fff;
	private int lineIndex = 0;
	private boolean started = false;
	private VisImage bg = new VisImage("headline");

	public HeadLine(String path) {
		super();
		addActor(bg);
		//异步准备数据
		App.instance.scheduler.execute(new Runnable() {
			@Override
			public void run() {
				linesCache = cache.get(path);
				if( linesCache == null ) {
					linesCache = new LinesCache();
					linesCache.url = App.instance.getServerHttpURL()+"/list_head_lines.jsp?p="+path;
					cache.put(path,linesCache);
				}
				// A new entry has expireTime 0, so it always loads.
				if( linesCache.expireTime < System.currentTimeMillis() ) {
					linesCache.reload();
				}
				startAnimation();
			}
		});
	}

	public int getColorWithUrl() {
		return colorWithUrl;
	}

	public void setColorWithUrl(int colorWithUrl) {
		this.colorWithUrl = colorWithUrl;
	}

	public int getColorWithoutUrl() {
		return colorWithoutUrl;
	}

	public void setColorWithoutUrl(int colorWithoutUrl) {
		this.colorWithoutUrl = colorWithoutUrl;
	}

	@Override
	protected void sizeChanged() {
		super.sizeChanged();
		bg.setSize(getWidth(),getHeight());
	}

	@Override
	protected void setStage(Stage stage) {
		super.setStage(stage);
		startAnimation();
	}

	@Override
	public void act(float delta) {
		super.act(delta);
		// Picks up lines that arrive after the actor was added to a stage.
		if( !started ) {
			startAnimation();
		}
	}

	private void startAnimation() {
		// Nothing starts while a line is running, while the actor is off stage, or before any
		// lines have loaded; pushed lines also wait for the cache.
		if( started || getStage() == null || linesCache == null || linesCache.lines == null ) {
			return;
		}
		Line line = null;
		synchronized(requestedLines) {
			if( !requestedLines.isEmpty() ) {
				line = requestedLines.removeFirst();
			}
		}
		if( line == null ) {
			if( linesCache.lines.size() <= 0 ) {
				return;
			}
			// Wraps to the start, so the cached lines repeat in a cycle.
			if( lineIndex >= linesCache.lines.size() ) {
				lineIndex = 0;
			}
			line = linesCache.lines.get(lineIndex);
			lineIndex++;
		}
		started = true;
		final String content = line.content;
		final String url = line.url;
		VisLabel label = new VisLabel(content, "b-small");
		final float width = getWidth();
		final float height = getHeight();
		// For example, a label 336 wide gives 400, so move1 runs 2.5 s at SPEED 160. It then
		// stands with its right edge SPACING short of the right border, leaving that gap before
		// the next line enters.
		final float prefWidth = label.getWidth()+SPACING;
		label.setPosition(width, height/2, Align.left);
		MoveByAction move1 = Actions.moveBy(-prefWidth,0f,prefWidth/SPEED);
		RunnableAction onOver = Actions.run(new Runnable() {
			@Override
			public void run() {
				started = false;
				startAnimation();
			}
		});
		// The label keeps moving another full width, so its right edge is past the left border
		// before removal.
		MoveByAction move2 = Actions.moveBy(-width,0f,width/SPEED);
		RemoveActorAction remove = Actions.removeActor();
		label.addAction(Actions.sequence(move1,onOver,move2,remove));
		this.addActor(label);
		if( url != null && !url.isEmpty() ) {
			label.getColor().set(getColorWithUrl());
			App.addClickCallback(label, new Callback() {
				@Override
				public void call() throws Exception {
					App.openCustomizedURI(url);
				}
			});
		}else {
			label.getColor().set(getColorWithoutUrl());
		}
	}

	public void pushLine(String content,String url) {
		synchronized(requestedLines) {
			Line line = new Line();
			line.content = content;
			line.url = url;
			requestedLines.add(line);
			// This call is made under the lock; startAnimation takes the same lock, which Java
			// allows because monitors are reentrant.
			startAnimation();
		}
	}

	public float getPrefHeight() {
		return bg.getDrawable().getMinHeight();
	}

	public float getPrefWidth() {
		return bg.getDrawable().getMinWidth();
	}

	public VisImage getBg() {
		return bg;
	}
	
}

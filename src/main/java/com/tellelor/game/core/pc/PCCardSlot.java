/*
 * Lays out one player's card lines and a short-lived status icon inside a single scene2d group.
 * The slot keeps an ordered list of PCCardLine actors. setPlacement walks that list and gives each
 * line a scale, a child order, a position and an alignment, all from its index and the placement
 * code ("b", "c", "l", "r" or "t"). It then places the icon. setIcon reads the placement, so a
 * placement must be set first. animateFold chains three callback-driven animations that carry the
 * first line's cards onto another line.
 */
package com.tellelor.game.core.pc;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.ui.ParticleEffectActor;
import com.tellelor.game.ui.Player;
import com.kotcrab.vis.ui.widget.VisImage;

import java.util.LinkedList;
import java.util.List;

public class PCCardSlot extends Group {
	public final PCCardSprite<PCCard> cs;
	/**
	 * Order matters: a line's position in this list is the index that setPlacement uses for its
	 * layout.
	 */
	private LinkedList<PCCardLine> lines=new LinkedList<PCCardLine>();
	private VisImage iconImage;
	private String icon;
	private boolean centeredIcon;

	public PCCardSlot(PCCardSprite<PCCard> sprite, byte maxCardLines, boolean centeredIcon){
		this.cs=sprite;
		for(byte i=0; i<maxCardLines; i++){
			addCardLine(createCardLine());
		}
		this.centeredIcon=centeredIcon;
	}

	public PCCardLine createCardLine(){
		return new PCCardLine(cs);
	}

	public void addCardLine(PCCardLine line){
		// Removing the line first keeps it from appearing twice when it is re-added; the line then
		// moves to the end of the list.
		removeCardLine(line);

		lines.add(line);
		if(iconImage==null)addActor(line);
		else addActorAt(getChildren().size-1, line); // placed under icon
	}

	public PCCard findCard(byte id){
		for(PCCardLine line : lines){
			PCCard card=line.findCard(id);
			if(card!=null)return card;
		}
		return null;
	}

	public void removeCardLine(PCCardLine line){
		if(getCardLineIndex(line)>=0){
			line.remove();
			lines.remove(line);
		}
	}

	/**
	 * Compares by identity, not equals, and returns -1 when the line is absent; removeCardLine
	 * uses that value as its guard.
	 */
	public int getCardLineIndex(PCCardLine line){
		int i=0;
		for(PCCardLine l : lines){
			if(line==l)return i;
			i++;
		}
		return -1;
	}

	public PCCardLine getCardLine(byte index){
		if(index>=0 && index<lines.size()){
			return lines.get(index);
		}
		return null;
	}

	public void clearCardLine(){
		for(PCCardLine line : lines){
			line.remove();
		}
		lines.clear();
	}

	public void clearCards(){
		for(PCCardLine line : lines){
			line.clearCards();
		}
	}

	public void clearFocusedCards(){
		for(PCCardLine line : lines){
			line.clearFocusedCards();
		}
	}

	public void clearCardState(){
		for(PCCardLine line : lines){
			line.clearCardState();
		}
	}

	private String placement;
	protected void applyPosition(byte index, PCCardLine line){
		// In bottom placement only the first line keeps full size; every other line is drawn at
		// the sprite's small scale.
		line.setScale((placement!=null && placement.equals("b") && index==0)?1:cs.sScale);

		int mW=Player.expectedW;
		int mHW=Player.expectedHW;

		int mH=Player.expectedH;
		int mHH=Player.expectedHH;

		stageToLocalCoordinates(new Vector2(App.clientHW, App.clientHH));

		if(placement.equals("b")){
			// Child index 0 puts each bottom line behind everything added earlier, the icon
			// included.
			addActorAt(0, line);
			// A third of the client width beyond the minimum, used to spread lines on wider
			// screens; e.g. width 1300 with minW 1000 gives 100.
			float offset=(App.clientWidth-App.minW)/3f;
			if(index==3){
				line.update(cs.hw*5, 0, cs.hw+16, 0, Align.center);
			}else{
				line.update(App.minW*0.72f+offset*2, 0, index==0?cs.w:cs.hw+16, 0, Align.left);
			}
			line.setPosition(
				index==3?App.minW/2f+offset-mHW-8:mHW+cs.hw,
				(index==1?2:index)*cs.h*0.3f-Player.textHeight
			);
		}else{
			addActorAt(index, line);

			switch(placement){
				case "c":
					// Centre placement positions only the first line; the other lines keep
					// whatever position they already had.
					if(index==0){
						line.setPosition(0, 0);
						line.update(0, 0, 0, 0, Align.center, true);
					}
					break;
				case "l":
					if(index==0){
						line.setPosition(mHW+cs.sHW, 0);
						line.update(0, 0, 0, 0, Align.center, true);
					}else{
						// Extra lines stack downward 24 units apart, starting below half the
						// expected height plus half a small card; index 3 sits 48 below index 1.
						line.setPosition(-(mHW-cs.sHW), -(mHH+cs.sHH)-(index-1)*24);
						line.update(cs.hw*7, 0, cs.hw+16, 0, Align.left);
					}
					break;
				case "r":
					if(index==0){
						line.setPosition(-(mHW+cs.sHW), 0);
						line.update(0, 0, 0, 0, Align.center, true);
					}else{
						line.setPosition(mHW-cs.sHW, -(mHH+cs.sHH)-(index-1)*24);
						line.update(cs.hw*7, 0, cs.hw+16, 0, Align.right);
					}
					break;
				case "t":
					if(index==0){
						line.setPosition(mHW+cs.sHW, 0);
						line.update(0, 0, 0, 0, Align.center, true);
					}else{
						line.setPosition(0, -(mHH+cs.sHH)-(index-1)*24);
						line.update(cs.hw*7, 0, cs.hw+16, 0, Align.center);
					}
					break;
			}
		}
	}

	public void applyIconPosition(){
		// centeredIcon overrides every placement.
		if(centeredIcon || placement.equals("c")){
			iconGroup.setPosition(0, 0, Align.center);
		}else switch(placement){
			case "b":
				{
					PCCardLine line=lines.get(0);
					// Measures from the point half a card left of and half a card above the first
					// line's position, then moves in by half the icon plus 4.
					float mX=line.getX()-cs.hw+iconImage.getWidth()/2+4;
					float mY=line.getY()+cs.hh+iconImage.getHeight()/2+4;
					iconGroup.setPosition(mX, mY, Align.center);
				}
				break;
			case "t":
				// Needs at least two lines, because it centres the icon on the second line's x.
				iconGroup.setPosition(lines.get(1).getX(), -(Player.expectedHH+iconImage.getHeight()/2-24), Align.center);
				break;
			case "l":
				iconGroup.setPosition(-Player.expectedHW+iconImage.getWidth()/2, -(Player.expectedHH+iconImage.getHeight()/2-24), Align.left);
				break;
			default:
				iconGroup.setPosition(Player.expectedHW-iconImage.getWidth()/2, -(Player.expectedHH+iconImage.getHeight()/2-24), Align.right);
				break;
		}
	}

	private Group iconGroup;
	public void setIcon(String pIcon, byte posOffset, boolean latestAction){
		icon=pIcon;

		// The old icon is cleared before any new one is built, so a null or empty name simply
		// removes the icon.
		if(iconGroup!=null){
			iconGroup.remove();
			iconGroup=null;
		}

		if(iconImage!=null){
			iconImage.remove();
			iconImage=null;
		}

		if(icon==null || icon.isEmpty())return;

		try{
			// The group has no size, so centring it on a point puts the image centre, and with it
			// the scale pivot, on that point.
			iconGroup=new Group();

			iconImage=new VisImage(App.getDrawable(icon));
			iconImage.setTouchable(Touchable.disabled);
			iconImage.setOrigin(Align.center);
			iconImage.setPosition(0, 0, Align.center);
			iconGroup.addActor(iconImage);
			if(placement.equals("c")){
				// The particle effect goes behind the icon at child 0, while the background image
				// is added after the icon and draws on top of it.
				if(icon.equals("full_band")){
					ParticleEffectActor actor=new ParticleEffectActor("effects/star_explosion.p", App.getAtlas());
					actor.getEffect().setPosition(0, 0);
					iconGroup.addActorAt(0, actor);
				}else{
					VisImage effect=new VisImage("c_slot_status_bg");
					effect.setOrigin(Align.center);
					effect.setPosition(0, -iconImage.getHeight()/2+8, Align.center);
					iconGroup.addActor(effect);
				}
			}
			addActor(iconGroup);

			applyIconPosition();
		}catch(Exception e){
			App.handleException(e);
			// Returning here means a failed build never starts an animation.
			return;
		}

		SequenceAction animation=new SequenceAction();
		// With posOffset 1 the icon grows from 0.2; any other value drops it in from four times
		// its size with a bounce. Both take 0.5 s.
		if(posOffset==1){
			animation.addAction(Actions.scaleTo(0.2f, 0.2f));
			animation.addAction(Actions.scaleTo(1, 1, 0.5f));
		}else{
			animation.addAction(Actions.scaleTo(4, 4));
			animation.addAction(Actions.scaleTo(1, 1, 0.5f, Interpolation.bounceOut));
		}
		// Centre icons and icons not from the latest action vanish: 0.5 s in, a 2.5 s hold, a 0.5
		// s shrink, then the group removes itself.
		if(placement.equals("c") || !latestAction){
			animation.addAction(Actions.delay(2.5f));
			animation.addAction(Actions.scaleTo(0, 0, 0.5f));
			animation.addAction(Actions.removeActor());
		}
		iconGroup.addAction(animation);
	}

	public float getAngle(float r, float x){
		return (float)((float)Math.atan2(r, x)*180f/Math.PI);
	}

	public void animateFold(final PCCardLine pile){
		Vector2 pilePos=pile.localToStageCoordinates(new Vector2(0, 0));

		PCCardLine handLine=lines.get(0);
		// Copying the hand means the loops are not disturbed when the cards later move into the
		// pile.
		final List<PCCard> cards=new LinkedList<PCCard>();
		for(PCCard card : handLine.getCards()){
			cards.add(card);
		}

		Vector2 localPos=handLine.stageToLocalCoordinates(pilePos);
		// The swapped arguments measure the angle from straight down: a pile below gives 0, a pile
		// to the right gives 90.
		float a=getAngle(localPos.x, -localPos.y);

		// Folds the direction into an orientation between -90 and 90, e.g. 135 becomes -45.
		if(a>270)a-=360;
		else if(a>90)a-=180;
		else if(a<-270)a+=360;
		else if(a<-90)a+=180;

		final float angle=a;

		Runnable onComplete=new Runnable(){
			public void run(){
				Runnable onComplete=new Runnable(){
					public void run(){
						for(PCCard card : cards){
							pile.addCard(card, -1, false);
						}
						pile.alignElements(false);

						for(PCCard card : cards){
							card.targetR=angle+(float)(Math.random()*16)-8;
						}

						// Cards settle near the pile angle, and then leave the pile 2 s later.
						pile.animateReturn(PCTable.moveDuration);

						App.schedule(new Runnable(){
							public void run(){
								for(PCCard card : cards){
									pile.removeCard(card);
								}
							}
						}, 2f);
					}
				};

				for(PCCard card : cards){
					// Tilts each card 120 degrees against the pile angle, plus or minus up to 8 of
					// jitter, and pulls it back 45 if it passes 90; e.g. angle 0 gives -120 and
					// then -75.
					float carda=angle+(float)(Math.random()*16)-8;
					if(angle>=0){
						card.targetR=carda-120;
						if(Math.abs(card.targetR)>90){
							card.targetR+=45;
						}
					}else{
						card.targetR=carda+120;
						if(Math.abs(card.targetR)>90){
							card.targetR-=45;
						}
					}
					// Only the first card carries the callback; all cards share the 0.2 s
					// duration, so the callback fires once when the step ends.
					card.animateReturn(0.2f, onComplete);
					onComplete=null;
				}

				if(onComplete!=null){
					onComplete.run();
				}
			}
		};

		for(PCCard card : cards){
			card.targetX=0;

			card.animateReturn(0.2f, onComplete);
			onComplete=null;
		}

		// With an empty hand no card would call back, so the next step runs at once.
		if(onComplete!=null){
			onComplete.run();
		}
	}

	public LinkedList<PCCardLine> getLines(){
		return lines;
	}

	public String getIcon(){
		return icon;
	}

	public String getPlacement(){
		return placement;
	}

	public void setPlacement(String placement){
		this.placement=placement;

		// Each line is detached and then re-added by applyPosition at its list index, so list
		// order decides the layout.
		byte i=0;
		for(PCCardLine line : lines){
			line.remove();
			applyPosition(i, line);
			i++;
		}

		if(iconImage!=null)applyIconPosition();
	}

	public boolean isCenteredIcon(){
		return centeredIcon;
	}

	public Actor getIconGroup(){
		return iconGroup;
	}

	public Actor getIconImage(){
		return iconImage;
	}
}

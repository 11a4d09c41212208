/*
 * Builds and configures scene2d/VisUI widgets and dialogs with shared padding and click handling,
 * and shows confirm and alert dialogs. It also switches between places with slide or fade
 * transitions and runs a counted, input-blocking progress overlay with an optional timeout, plus a
 * separate loading screen. changePlace first closes open windows, then raises the overlay with
 * showProgressBar(0); the callback that ends the enter transition lowers it again, so calls to
 * showProgressBar and hideProgressBar must stay paired. currentPlace and currentVisiblePlace hold
 * the active place, and the overlay state (count, blocker actor, timeout task) is read and changed
 * only under synchronized(this). dispose clears the overlay whatever the count.
 */
package com.tellelor.game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.SnapshotArray;
import com.badlogic.gdx.utils.Timer;
import com.tellelor.dic.DicNode;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.callback.ShowMarketCallback;
import com.tellelor.game.callback.ShowProfileCallback;
import com.tellelor.game.callback.VerifyCallback;
import com.tellelor.game.core.Zone;
import com.tellelor.game.place.LoadingScreen;
import com.tellelor.game.place.Place;
import com.tellelor.game.ui.AppDialog;
import com.tellelor.game.ui.DatePicker;
import com.tellelor.game.ui.ExclusiveDialog;
import com.tellelor.game.ui.NakedDialog;
import com.tellelor.game.ui.SelectBoxItem;
import com.tellelor.game.ui.Shader;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.VisDialog;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisSelectBox;
import com.kotcrab.vis.ui.widget.VisTextButton;
import com.kotcrab.vis.ui.widget.VisTextField;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class UIHelper implements Disposable
{
  public static final int CONTROL_WIDTH = 172;

  public static final int CONTROL_HEIGHT = 60;

  public static final int POPUP_PADDING = 12;

  public String imageUrl;

  public String cdn;

  public Place currentPlace;

  public Place currentVisiblePlace;

  private LoadingScreen loadingScreen;

  /**
   * Number of showProgressBar calls not yet matched by hideProgressBar; the blocker stays on stage
   * while this is above zero.
   */
  private int progressCount = 0;

  /**
   * The overlay actor; it is created on the first show and set back to null once removed, so at
   * most one is on stage.
   */
  private Actor progressBlocker;

  /**
   * The pending timeout, if any; every show cancels it, so only the latest timeout can fire.
   */
  private Timer.Task progressTask;

  /**
   * Alert codes for alert(); only OUT_OF_MONEY, OUT_OF_SYNC and VERIFICATION_REQUIRED change the
   * buttons, and every other value, ALERT_GENERAL included, gets the layout with no buttons.
   */
  public static final int ALERT_GENERAL = 0;

  public static final int ALERT_OUT_OF_MONEY = 17;

  public static final int ALERT_REGISTRATION = 18;

  public static final int ALERT_OUT_OF_SYNC = 51;

  public static final int ALERT_VERIFICATION_REQUIRED = 52;

  public static final int ALERT_UNKNOWN = -1;

  /**
   * Gives a VisDialog the shared look: centered title, POPUP_PADDING around and between the cells
   * of the content and button tables, and side and bottom padding; the three flags add optional
   * ways to close it.
   */
  public void applyDialog(final VisDialog dialog, boolean closeOnOutsideTouch, boolean closeOnEscape,
      boolean addCloseButton)
  {
    if (closeOnOutsideTouch)
    {
      dialog.addListener(new InputListener()
      {
        @Override
        public boolean touchDown(InputEvent event, float x, float y, int pointer, int button)
        {
          // Coordinates are local to the dialog, so a point outside 0..width by 0..height lies
          // outside it; when such a touch reaches this listener it hides the dialog and consumes
          // the event.
          if (x < 0 || x > dialog.getWidth() || y < 0 || y > dialog.getHeight())
          {
            dialog.hide();

            return true;
          }

          return false;
        }
      });
    }

    if (closeOnEscape)
    {
      dialog.closeOnEscape();
    }

    // Lets the dialog be placed partly or fully off the stage, which slide transitions or callers
    // may rely on.
    dialog.setKeepWithinStage(false);

    dialog.getTitleLabel().setAlignment(Align.center);

    if (addCloseButton)
    {
      dialog.addCloseButton();
    }

    dialog.getContentTable().pad(POPUP_PADDING).defaults().space(POPUP_PADDING);
    dialog.getButtonsTable().pad(POPUP_PADDING).defaults().space(POPUP_PADDING);

    dialog.getTitleTable().padTop(2);
    dialog.padLeft(POPUP_PADDING).padRight(POPUP_PADDING).padBottom(POPUP_PADDING);
  }

  /**
   * Replaces the box's items. The node's own value, if not null or empty, comes first with an
   * empty key, then one item per child pairs its value with its node name; a node valued "Any"
   * with two children yields three items.
   */
  public static void applySelectBox(final VisSelectBox<SelectBoxItem> box, DicNode dicNode)
  {
    Array<SelectBoxItem> items = new Array<SelectBoxItem>();

    String value = dicNode.getValue();

    if (value != null && !value.isEmpty())
    {
      items.addAll(new SelectBoxItem(value, ""));
    }

    for (DicNode child : dicNode.getChildList())
    {
      value = child.getValue();

      items.addAll(new SelectBoxItem(value, child.getNodeName()));
    }

    box.setItems(items);
  }

  public VisTextButton createTextButton(String text, String styleName, Callback clickCallback)
  {
    VisTextButton button = new VisTextButton(text, styleName);

    addClickCallback(button, clickCallback);

    return button;
  }

  public VisTextButton createTextButton(String text, VisTextButton.VisTextButtonStyle buttonStyle, Callback clickCallback)
  {
    VisTextButton button = new VisTextButton(text, buttonStyle);

    addClickCallback(button, clickCallback);

    return button;
  }

  /**
   * Selects the first item whose getValue() equals value; value.equals is used, so item values may
   * be null. With a null value or no match the box keeps its default selection.
   */
  public SelectBox<SelectBoxItem> createSelectBox(final Array<SelectBoxItem> items, Object value)
  {
    final SelectBox<SelectBoxItem> box = new VisSelectBox<SelectBoxItem>();

    box.setItems(items);

    if (value != null)
    {
      for (int i = 0; i < items.size; i++)
      {
        if (value.equals(items.get(i).getValue()))
        {
          box.setSelectedIndex(i);

          break;
        }
      }
    }

    return box;
  }

  /**
   * Adds two cells to the current row, a 24px icon then the label 4px to its right; both colors
   * are packed ints handed to Color.set. The label cell is returned so the caller can chain
   * layout.
   */
  public Cell addIconLabel(Table table, String icon, int iconColor, String text, int textColor)
  {
    VisImage image = new VisImage(icon);

    image.getColor().set(iconColor);

    VisLabel label = new VisLabel(text, "small");

    label.getColor().set(textColor);

    table.add(image).size(24).padRight(4);

    return table.add(label);
  }

  /**
   * A null callback still adds a listener that does nothing on click; exceptions from the callback
   * go to App.handleException instead of escaping into scene2d input handling.
   */
  public void addClickCallback(Actor actor, final Callback callback)
  {
    actor.addListener(new ClickListener()
    {
      @Override
      public void clicked(InputEvent event, float x, float y)
      {
        try
        {
          if (callback != null)
          {
            callback.call();
          }
        }
        catch (Exception exc)
        {
          App.handleException(exc);
        }
      }
    });
  }

  /**
   * Uses a 440 by 60 control cell.
   */
  public Cell addInputControl(Table table, String captionRid, Actor control)
  {
    return addInputControl(table, captionRid, control, 440, 60);
  }

  /**
   * The caption is looked up by resource id, shown as a left-aligned label, and also set as
   * placeholder text on a DatePicker or VisTextField; a width or height of zero or less leaves
   * that dimension to the control's own layout.
   */
  public Cell addInputControl(Table table, String captionRid, Actor control, int width, int height)
  {
    String caption = App.getString(captionRid);

    table.add(new VisLabel(caption, "input")).left().padRight(8);

    Cell cell = table.add(control);

    if (width > 0)
    {
      cell.width(width);
    }

    if (height > 0)
    {
      cell.height(height);
    }

    if (control instanceof DatePicker)
    {
      ((DatePicker) control).setMessageText(caption);
    }
    else if (control instanceof VisTextField)
    {
      ((VisTextField) control).setMessageText(caption);
    }

    return cell;
  }

  /**
   * Shows the dialog at once and returns it. The yes button carries yesAction, the no button has
   * no action, and the message passes through stripUserContent first.
   */
  public AppDialog confirm(final String message, final String yes, final String no, final Callback yesAction)
  {
    AppDialog dialog = new AppDialog(App.getString("CONFIRM"), true)
    {
      @Override
      protected void createUI(Table container)
      {
        addButton(yes, 1, yesAction);
        addButton(no, 0, null);

        addDialogMessage(container, StringUtil.stripUserContent(message), "default");
      }
    };

    App.showDialog(dialog);

    return dialog;
  }

  /**
   * Chooses the buttons by alertType inside createUI, so they are built together with the message;
   * unknown types get no buttons.
   */
  public AppDialog alert(final String message, final int alertType)
  {
    AppDialog dialog = new AppDialog(App.getString("ALERT"), true)
    {
      @Override
      protected void createUI(Table container)
      {
        String text = StringUtil.stripUserContent(message);

        if (alertType == ALERT_OUT_OF_MONEY)
        {
          // The market opens on the chip purchase when the player's currency is CURRENCY_CHIP, and
          // on the star purchase otherwise.
          addButton("RECHARGE", 1, new ShowMarketCallback(App.getCPlayer().getCurrency() == App.CURRENCY_CHIP ? "BUY_CHIP" : "BUY_STAR"));
          addButton("CANCEL", 0, null);
        }
        else if (alertType == ALERT_OUT_OF_SYNC)
        {
          addButton("YES", 1, new Callback()
          {
            @Override
            public void call()
                throws Exception
            {
              // Reloads whatever place is current when YES is pressed, not the place that was
              // current when the alert opened.
              if (currentPlace != null)
              {
                currentPlace.reload();
              }
            }
          });

          addButton("NO", 0, null);

          // Puts the stripped message into the localized template wherever "$content$" appears.
          text = StringUtil.replaceAll(App.getString("OUT_OF_SYNC_ALERT"), "$content$", text);
        }
        else if (alertType == ALERT_VERIFICATION_REQUIRED)
        {
          addButton("VERIFY", 1, 600, new VerifyCallback());
        }
        else
        {
          // No buttons are added here, so the button table's padding is dropped to keep empty
          // space out of the dialog.
          getButtonsTable().pad(0);
        }

        addDialogMessage(container, text, "default");
      }
    };

    App.showDialog(dialog);

    return dialog;
  }

  /**
   * The label's width is its natural text width plus 8, capped at 800 in landscape and 600
   * otherwise; text 300px wide gets 308, while text 1000px wide in portrait gets 600 and wraps
   * onto more lines.
   */
  public static void addDialogMessage(final Table container, final String message, final String style)
  {
    VisLabel label = new VisLabel(message);

    // Packing before wrapping lays out the text on one line, so the glyph width below is its
    // natural width.
    label.pack();
    label.setWrap(true);

    // Aligns the content to the top of the container.
    container.top();

    int width = Math.min((int) label.getGlyphLayout().width + 8, App.landscapeMode ? 800 : 600);

    container.pad(32).add(label).width(width);
  }

  /**
   * Maps each slide direction to its opposite; any other value, "fade" included, gives "fade".
   */
  public String getOppositeTransition(String transition)
  {
    String otransition;

    switch (transition)
    {
      case "top":
        otransition = "bottom";
        break;

      case "bottom":
        otransition = "top";
        break;

      case "right":
        otransition = "left";
        break;

      case "left":
        otransition = "right";
        break;

      default:
        otransition = "fade";
        break;
    }

    return otransition;
  }

  /**
   * Animates the actor in or out over speed seconds, then runs callback once inside the action
   * sequence. callback is called without a null check, so callers must pass one; the action
   * returns true so it finishes after one run.
   */
  public void applyTransition(final Actor actor, String mode, boolean enter, float speed, final Callback callback)
  {
    final Action call = new Action()
    {
      @Override
      public boolean act(float delta)
      {
        try
        {
          callback.call();
        }
        catch (Exception exc)
        {
          App.handleException(exc);
        }

        return true;
      }
    };

    SequenceAction src = Actions.action(SequenceAction.class);

    // Fade sets alpha to 0 when entering or 1 when leaving, then animates to the other end; the
    // actor's Color is changed in place before setColor.
    if (mode.equals("fade"))
    {
      Color color = actor.getColor();

      color.a = enter ? 0 : 1;

      actor.setColor(color.r, color.g, color.b, color.a);

      src.addAction(Actions.alpha(1 - color.a, speed));
      src.addAction(call);

      actor.addAction(src);
    }
    else
    {
      // Entering starts one client size off screen and moves to the origin; leaving moves from the
      // origin to one client size in the given direction. For "top", entering starts at y =
      // clientHeight and slides down to 0, and leaving goes from 0 to -clientHeight.
      Vector2 dst = new Vector2(0, 0);
      Vector2 pos = new Vector2(0, 0);

      switch (mode)
      {
        case "top":
          if (enter)
          {
            pos.y = App.clientHeight;
          }
          else
          {
            dst.y = -App.clientHeight;
          }
          break;

        case "bottom":
          if (enter)
          {
            pos.y = -App.clientHeight;
          }
          else
          {
            dst.y = App.clientHeight;
          }
          break;

        case "right":
          if (enter)
          {
            pos.x = App.clientWidth;
          }
          else
          {
            dst.x = -App.clientWidth;
          }
          break;

        case "left":
          if (enter)
          {
            pos.x = -App.clientWidth;
          }
          else
          {
            dst.x = App.clientWidth;
          }
          break;
      }

      // Leaving also snaps to (0,0) first, since pos stays zero; an unknown mode only waits speed
      // seconds at the origin before the callback.
      actor.setPosition(pos.x, pos.y);

      src.addAction(Actions.moveTo(dst.x, dst.y, speed, Interpolation.sineIn));
      src.addAction(call);

      actor.addAction(src);
    }
  }

  /**
   * Walks the stage root's children from the topmost down and hides only the first VisDialog or
   * ExclusiveDialog found, returning whether one was closed; the keyboard is hidden either way.
   */
  public boolean closeLastWindow()
  {
    boolean rc = false;

    App.instance.hideKeyboard();

    SnapshotArray<Actor> children = App.getStage().getRoot().getChildren();

    for (int i = children.size - 1; i >= 0; i--)
    {
      Actor child = children.get(i);

      if (child instanceof VisDialog)
      {
        ((VisDialog) child).hide();

        rc = true;

        break;
      }
      else if (child instanceof ExclusiveDialog)
      {
        ((ExclusiveDialog) child).hide();

        rc = true;

        break;
      }
    }

    return rc;
  }

  /**
   * Hides every registered NakedDialog, then removes stage-root Windows at once, with no hide
   * animation, and hides ExclusiveDialogs.
   */
  public void closeAllWindow()
  {
    App.instance.hideKeyboard();

    // Walks a copy of the registry, so the loop is not disturbed if hide() changes the map.
    for (NakedDialog dialog : new ArrayList<NakedDialog>(NakedDialog.instanceByClass.values()))
    {
      dialog.hide();
    }

    LinkedList<Window> verifications = new LinkedList<Window>();
    LinkedList<ExclusiveDialog> dialogs = new LinkedList<ExclusiveDialog>();

    // Actors are first collected and only then removed or hidden, so the root's child array is not
    // changed while it is being walked; the continue stops any actor from landing in both lists.
    for (Actor child : App.getStage().getRoot().getChildren())
    {
      if (child instanceof Window)
      {
        verifications.add((Window) child);

        continue;
      }

      if (child instanceof ExclusiveDialog)
      {
        {
          dialogs.add((ExclusiveDialog) child);
        }
      }
    }

    for (Window dialog : verifications)
    {
      dialog.remove();
    }

    for (ExclusiveDialog dialog : dialogs)
    {
      dialog.hide();
    }
  }

  /**
   * Changes only the logical current place; nothing is shown or animated and currentVisiblePlace
   * keeps the old value.
   */
  public void silentChangePlace(Place next)
  {
    currentPlace = next;
  }

  /**
   * Closes windows, blocks input, and swaps the visible place. The user callback runs after the
   * new UI finishes entering, or at once if the new place has no UI.
   */
  public void changePlace(final Place place, final String transition, final Callback callback)
  {
    closeAllWindow();

    final Place prevPlace = currentVisiblePlace;

    currentPlace = place;
    currentVisiblePlace = place;

    // Slides run both places at the same time; "fade" is sequential, so the old place fades out
    // before the new one fades in. A fade from A to B thus takes about 1s, A's UI is destroyed at
    // the midpoint, and the overlay lifts at the end.
    final boolean parallel = !"fade".equals(transition);

    // A timeout of 0 blocks input without starting a timeout. It is balanced by hideProgressBar
    // once the enter transition finishes, or at once when the place has no UI.
    showProgressBar(0);

    final Callback currAnimation = new Callback()
    {
      @Override
      public void call()
          throws Exception
      {
        Group ui = place.getUI();

        if (ui == null)
        {
          hideProgressBar();

          if (callback != null)
            callback.call();

          return;
        }

        // Inserted at index 0 so the new place draws beneath dialogs and the progress blocker
        // already on the root.
        App.getStage().getRoot().addActorAt(0, ui);

        applyTransition(ui, transition, true, 0.5f, new Callback()
        {
          @Override
          public void call()
              throws Exception
          {
            hideProgressBar();

           if (callback != null)
             callback.call();
          }
        });
      }
    };

    // Starts the entry now for slides, or for the first place when nothing is shown yet.
    if (parallel || prevPlace == null)
    {
      try
      {
        currAnimation.call();
      }
      catch (Exception exc)
      {
        App.handleException(exc);
      }
    }

    // The old place's handlers are destroyed right away. With a fade and no old UI, the entry
    // starts at once; otherwise the old UI's exit transition destroys it and then starts the entry
    // if the change is sequential.
    if (prevPlace != null)
    {
      prevPlace.destroyHandlers();

      if (prevPlace.getUI() == null)
      {
        if (!parallel)
        {
          try
          {
            currAnimation.call();
          }
          catch (Exception exc)
          {
            App.handleException(exc);
          }
        }
      }
      else
      {
        applyTransition(prevPlace.getUI(), transition, false, 0.5f, new Callback()
        {
          @Override
          public void call()
              throws Exception
          {
            prevPlace.destroyUI();

            if (!parallel)
            {
              currAnimation.call();
            }
          }
        });
      }
    }
  }

  /**
   * Adds a new loading screen centered on the client area and keeps it in loadingScreen for the
   * progress and hide calls.
   */
  public void showLoadingScreen()
  {
    loadingScreen = new LoadingScreen();
    loadingScreen.setPosition(App.clientHW, App.clientHH, Align.center);

    App.getStage().addActor(loadingScreen);
  }

  public void updateLoadingProgress(float progress)
  {
    if (loadingScreen != null)
    {
      loadingScreen.updateLoadingProgress(progress);
    }
  }

  /**
   * Removes, disposes and clears the screen, so later updates and hides do nothing.
   */
  public void hideLoadingScreen()
  {
    if (loadingScreen != null)
    {
      loadingScreen.remove();
      loadingScreen.dispose();
      loadingScreen = null;
    }
  }

  /**
   * Each call adds one to the count and must be balanced by hideProgressBar. Any running timeout
   * is cancelled, and a new one starts only when timeout > 0, so a call with 0 also stops an
   * earlier timeout.
   */
  public void showProgressBar(float timeout)
  {
    synchronized (this)
    {
      if (progressTask != null)
      {
        progressTask.cancel();
        progressTask = null;
      }

      progressCount++;

      if (progressBlocker == null)
      {
        progressBlocker = createProgressBlocker();

        // Added last to the root, so it sits above the place UIs and the dialogs present at that
        // moment.
        App.getStage().getRoot().addActor(progressBlocker);
      }

      if (timeout > 0)
      {
        progressTask = App.schedule(new Runnable()
        {
          @Override
          public void run()
          {
            onProgressTimeout();
          }
        }, timeout);
      }
    }
  }

  /**
   * Removes the overlay and cancels the timeout once the count reaches zero or less. The count can
   * go below zero: with -1, the next show brings it to 0 and adds a blocker, which the following
   * hide removes.
   */
  public void hideProgressBar()
  {
    synchronized (this)
    {
      progressCount--;

      if (progressCount <= 0)
      {
        if (progressTask != null)
        {
          progressTask.cancel();
          progressTask = null;
        }

        if (progressBlocker != null)
        {
          progressBlocker.remove();
          progressBlocker = null;
        }
      }
    }
  }

  /**
   * Resets the count to zero and tears everything down, whatever number of shows are still open.
   */
  public void hideAllProgressBar()
  {
    synchronized (this)
    {
      progressCount = 0;

      if (progressTask != null)
      {
        progressTask.cancel();
        progressTask = null;
      }

      if (progressBlocker != null)
      {
        progressBlocker.remove();
        progressBlocker = null;
      }
    }
  }

  /**
   * Uses the skin's "loading" drawable once the app has loaded, otherwise reads loading.png
   * through tc. The image spins forever, each cycle resetting to 0 and turning to -360 degrees
   * over 1.25s.
   */
  public Actor createProgressBlocker()
  {
    final WidgetGroup blocker = createBlocker();

    Image loading;

    if (App.instance.loaded)
    {
      loading = new VisImage("loading");
    }
    else
    {
      loading = new Image(App.instance.tc.getInternal("loading.png"));
    }

    loading.setOrigin(Align.center);
    loading.addAction(Actions.repeat(-1, Actions.sequence(Actions.rotateTo(0), Actions.rotateTo(-360, 1.25f))));

    blocker.addActor(loading);

    return blocker;
  }

  /**
   * A client-sized group centered on the client area; being touchable, it takes touches inside its
   * bounds, so actors beneath it get none.
   */
  public WidgetGroup createBlocker()
  {
    final HorizontalGroup layer = new HorizontalGroup();

    layer.setSize(App.clientWidth, App.clientHeight);
    layer.setPosition(App.clientHW, App.clientHH, Align.center);
    layer.align(Align.center);
    layer.setTouchable(Touchable.enabled);

    return layer;
  }

  /**
   * Runs on the timer when a progress timeout expires; it logs and closes the ws connection,
   * leaving the overlay and count as they are.
   */
  public void onProgressTimeout()
  {
    Gdx.app.log("APP", "Progress timedout => Close ws connection");

    App.instance.ws.close();
  }

  // Builds a nine-patch from a texture whose top row and left column mark the stretchable area
  public static NinePatch loadImageAsNinePatch(Texture texture)
  {
    // The region leaves out the 1px marker border on every side.
    TextureRegion region = new TextureRegion(texture, 1, 1, texture.getWidth() - 2, texture.getHeight() - 2);

    // The texture data must be prepared before its pixmap can be taken.
    texture.getTextureData().prepare();

    Pixmap pixmap = texture.getTextureData().consumePixmap();

    // l..r and t..b are the inner pixel range, inside the marker border.
    int l = 1, r = texture.getWidth() - 2, t = 1, b = texture.getHeight() - 2;

    int left = 0;

    for (int x = l; x < texture.getWidth() - 1; x++)
    {
      // getPixel returns RGBA8888, so the low byte is alpha; a marker pixel is any with non-zero
      // alpha.
      if ((pixmap.getPixel(x, 0) & 0x000000ff) != 0)
      {
        break;
      }

      // Counts unmarked top-row pixels from the left; on a 10px-wide texture marked at x=3..6,
      // left is 2 (x=1,2), right is 2 (x=8,7), and the stretchable middle is 4 of the 8 inner
      // columns.
      left++;
    }

    int right = 0;

    for (int x = r; x >= l; x--)
    {
      if ((pixmap.getPixel(x, 0) & 0x000000ff) != 0)
      {
        break;
      }

      right++;
    }

    int top = 0;

    for (int y = t; y < texture.getHeight() - 1; y++)
    {
      if ((pixmap.getPixel(0, y) & 0x000000ff) != 0)
      {
        break;
      }

      // The same counting on column 0 gives top and bottom.
      top++;
    }

    int bottom = 0;

    for (int y = b; y >= t; y--)
    {
      if ((pixmap.getPixel(0, y) & 0x000000ff) != 0)
      {
        break;
      }

      bottom++;
    }

    pixmap.dispose();

    return new NinePatch(region, left, right, top, bottom);
  }

  /**
   * Depth-first search that appends to the caller's list; a matching group is added but its
   * children are not searched. targetName must not be null, since equals is called on it.
   */
  public static void findActors(Group group, final String targetName, List<Actor> actors)
  {
    for (Actor child : group.getChildren())
    {
      if (targetName.equals(child.getName()))
      {
        actors.add(child);
      }
      else if (child instanceof Group)
      {
        findActors((Group) child, targetName, actors);
      }
    }
  }

  /**
   * Only clears the progress overlay; the loading screen is handled by hideLoadingScreen.
   */
  @Override
  public void dispose()
  {
    hideAllProgressBar();
  }

  /**
   * Uses the "player97border" border and image size 5.
   */
  public static Button createAvatarButton(long imageId, String imageName)
  {
    return createAvatarButton(imageId, imageName, "player97border", 5);
  }

  /**
   * Clicking opens the profile for imageId, passing the id of the Zone that contains the current
   * place, or null when there is none.
   */
  public static Button createAvatarButton(long imageId, String imageName, String borderName, int imageSize)
  {
    Zone zone = App.getPlace() == null ? null : App.getPlace().findPlace(Zone.class);

    return createAvatarButton(imageId, imageName, borderName, imageSize, new ShowProfileCallback(imageId, zone != null ? zone.getId() : null));
  }

  public static Button createAvatarButton(long imageId, String imageName, String borderName, int imageSize, Callback callback)
  {
    Button button = new Button(VisUI.getSkin(), "blank")
    {
      @Override
      public void draw(Batch batch, float parentAlpha)
      {
        // Disabled takes precedence over pressed, and pressed over hover.
        if (isDisabled())
        {
          batch.setShader(Shader.grayscale);
        }
        else if (isPressed())
        {
          batch.setShader(Shader.darken);
        }
        else if (isOver())
        {
          batch.setShader(Shader.lighten);
        }

        super.draw(batch, parentAlpha);

        // Resets to the default shader so later actors in the batch are not tinted.
        batch.setShader(null);
      }
    };

    App.addClickCallback(button, callback);

    VisImage image = App.instance.tc.createAvatarImage(imageName, App.getDrawable(borderName), imageSize);

    // The current player's own avatar gets the name "cplayerAvatar", which findActors can match.
    if (imageId == App.getCPlayer().getId())
    {
      image.setName("cplayerAvatar");
    }

    button.add(image);

    // The button is sized to a fixed 97 by 97.
    button.setSize(97, 97);

    return button;
  }
}

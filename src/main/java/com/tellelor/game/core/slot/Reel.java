package com.tellelor.game.core.slot;

import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;

/**
 * A Reel is a vertical column of symbols.
 */
public class Reel extends Group {

    /** The symbols. */
    private Drawable[] symbols;
    /** The drawn images. */
    private Image[] images;
    /** Offset applied once the reel stops to align the images. */
    private float deltaY;
    /** The starting position */
    private float startY;
    /** The stopping position */
    private float finishY;
    /** The height of the reel. */
    private float reelHeight;
    /** The final symbols that will be shown */
    private byte[] expectedIds;
    /** The number of remaining stops to go */
    private int remainingStops;
    /** The speed of the spinning */
    private int velocity;

    /**
     * Constructor.
     * @param symbols the pieces of the reel
     * @param rows    the number of rows for the reel
     * @param scale   the scaling factor
     * @param spacing the vertical distance between symbols
     */
    public Reel(Drawable[] symbols, int rows, float scale, float spacing) {
        this.deltaY = 0f;
        this.symbols = symbols;

        this.images = new Image[rows];
        for (int i = 0; i < this.images.length; i++) {
            Drawable image = symbols[(int) (Math.random() * symbols.length)];
            this.images[i] = new Image(image);
            this.images[i].setOrigin(Align.center);
            this.images[i].setScale( scale );

            addActor(this.images[i]);
        }

        // top position of the reel
        this.startY = ((rows / 2) * spacing);
        // a symbol going below this position wraps back to the top
        this.finishY = startY - rows * spacing ;

        // distance from finish to start
        this.reelHeight = this.startY -  this.finishY;

        // position all the images
        for (int i = 0; i < this.images.length; i++) {
            // With rows 3 and spacing 100: startY is 100, finishY is -200, the wrap distance is
            // 300, and images sit at 100, 0 and -100. Integer division by 2 matters for even row
            // counts.
            this.images[i].setPosition(0, this.startY - i * spacing, Align.center);
        }

    }

    
    /**
     * This takes care of the logic for the spinning if we have stops left
     * @param delta
     */
    @Override
    public void act(float delta) {
        super.act(delta);

        // there is no reason to go through the loop below
        if (this.remainingStops <= 0) {

            // we need to fix any incorrect padding we may have done
            if (this.deltaY != 0f) {
                for( final Image image : this.images ){
                    // After the last stop, the leftover offset is applied once to all images so
                    // they line up on the grid.
                    image.setY(image.getY() + this.deltaY  );
                }
                this.deltaY = 0f;
            }

            return;
        }

        // Movement is per act call and is not scaled by delta.
        for( final Image image : this.images ){

            // each time we move the symbol down by a set amount
            float newY = image.getY() - this.velocity;
            // The origin is captured before the drawable swap, so the wrap can compensate when the
            // new symbol has a different size.
            float height = image.getOriginY();
            // when the symbol runs off the bottom we move to the next one
            if (image.getOriginY() + newY <= this.finishY) {

                // find the expected id for this position, if any
                int expectedId = -1;
                for( int i = 0; i < this.expectedIds.length; i++  ){

                    // the actor on top should be this one
                    int aheadIndex = this.images.length / 2 - i;

                    // this will get into negative, so add the length back to it
                    if (aheadIndex < 0) {
                        aheadIndex += this.images.length;
                    }

                    // this is the one directly in front
                    if (this.remainingStops - this.images.length / 2 == aheadIndex) {
                        expectedId = this.expectedIds[i];
                        break;
                    }
                }

                // just show some random image
                if (expectedId < 0) {
                    // A negative expected id also falls through to a random symbol. Ids at or
                    // above the symbol count throw.
                    expectedId = (int) (Math.random() * ( this.symbols.length) );
                }

                image.setDrawable(this.symbols[expectedId]);
                image.setSize(this.symbols[expectedId].getMinWidth(), this.symbols[expectedId].getMinHeight());
                image.setOrigin(Align.center);

                newY += this.reelHeight + ( height - image.getOriginY());
                this.remainingStops--;

                // if it done we have some padding leftover
                if (this.remainingStops == 0) {

                    // Fires the stop notice as soon as the last stop is used. The rest of this
                    // frame's images still move, and the alignment is applied on the next act.
                    this.deltaY = this.startY - newY - image.getOriginY();
                    reelStatusChange(false);
                }
            }
            image.setY(newY);
        }
    }

    /**
     * This will set off the animation of spinning the reels
     *
     * @param remainingStops the number of stops before the reel halts
     * @param velocity       the distance moved per frame
     * @param expectedIds    the symbols to show when stopped
     */
    public void spin( int remainingStops, int velocity, byte[] expectedIds ){
        // expectedIds must be non-null whenever remainingStops is positive, because each wrap
        // reads it.
        this.expectedIds = expectedIds ;
        this.remainingStops = remainingStops;

        // Zero or negative stops leave the reel idle and send no spinning notice.
        if (this.remainingStops > 0) {
            // set the status to spinning
            reelStatusChange( true );
        }

        // how fast the stops should go
        this.velocity = velocity;
    }

    /**
     * This is here so a class can listen and respond
     *
     * @param spinning true or false
     */
    public void reelStatusChange(boolean spinning){ }
}

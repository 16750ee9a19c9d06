package sw.videob.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class StyledEditText extends EditText
{

    public StyledEditText( final Context context )
    {
        super( context );
    }

    public StyledEditText( final Context context, final AttributeSet attrs )
    {
        super( context, attrs );
    }

    public StyledEditText( final Context context,
                           final AttributeSet attrs,
                           final int defStyle )
    {
        super( context, attrs, defStyle );
    }

    /**
     * The tf argument is ignored and the typeface comes from StyledTypeface.get for the given style. In edit mode
     * nothing is set, so layout previews keep the default typeface.
     */
    @Override
    public void
    setTypeface( final Typeface tf, final int style )
    {
        if ( !isInEditMode() )
        {
            final Typeface customFont = StyledTypeface.get( getContext(), style );
            super.setTypeface( customFont );
        }
    }
}

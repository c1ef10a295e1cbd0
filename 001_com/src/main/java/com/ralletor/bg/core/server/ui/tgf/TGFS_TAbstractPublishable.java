/*
 * Ties a Swing component to a public parameters model. Construction tags the component with this
 * object as a client property and can activate it right away. Activation registers with the model
 * and attaches a popup mouse listener, but only while public parameter support is allowed.
 * Deactivation can clear the published parameter, then unregisters, removes the listener and drops
 * the cached renderer and editor. Equality and hashing use the model's unique parameter name, or
 * the bare option name when there is no model, so two publishables for the same option act as the
 * same key.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameter;
import com.ralletor.bg.core.server.ticket.AT_TSimpleType;

import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public abstract class TGFS_TAbstractPublishable implements TGFS_IPublishable
{
	/**
	 * May be null; then no client property is set and no mouse listener is attached or removed.
	 */
	private final JComponent iComponent;
	private boolean iAllowPublicParameterSupport = true;
	/**
	 * When false, the popup listener is not put on the component itself, but it is still passed to
	 * addPublicParameterMouseListener.
	 */
	private boolean iAddPublicParameterMouseListener = true;
	private String iDisplayName = null;
	/**
	 * Created on first activation and reused afterwards, so removal finds the same instance that
	 * was added.
	 */
	private TGFS_TPublicParameterMouseListener iMouseListener = null;
	/**
	 * The editor and renderer caches are filled by separate getPublishableEditor calls, and
	 * deactivate clears both.
	 */
	private TGFS_TAbstractPublishableEditor iEditor = null;
	private TGFS_TAbstractPublishableEditor iRenderer = null;

    /**
     * Cached result of createTypeInfo, or the implicit fallback type; cleared by resetTypeInfo.
     */
    private AT_ITypeInfo iTypeInfo;

	public TGFS_TAbstractPublishable( JComponent component )
	{
		this( component, true );
	}
	
	public TGFS_TAbstractPublishable( JComponent component, boolean activate )
	{
		this( component, activate, true );
	}
	
	public TGFS_TAbstractPublishable( JComponent component, boolean activate, boolean addPublicParameterMouseListener )
	{
		iAddPublicParameterMouseListener = addPublicParameterMouseListener;
		
		iComponent = component;
		
		if ( component != null )
		{
			component.putClientProperty( ClientPropertyName, this );
		}
		
		// Activating here calls subclass overrides such as getPublicParametersModel before the
		// subclass constructor body has run, so their fields are still at default values.
		if ( activate )
		{
			activate();
		}
	}

	public JComponent getComponent()
	{
		return iComponent;
	}
	
	public void activate()
	{
		// With support switched off, activation neither registers nor listens.
		if ( getAllowPublicParameterSupport() )
		{
			register();
			
			addMouseListener();
		}
	}
	
	public void deactivate()
	{
		deactivate( true );
	}
	
	public void deactivate( boolean removePublicParameter )
	{
		if ( removePublicParameter )
		{
			// The model is written only if a parameter is actually published for this option, so
			// deactivating an unpublished option makes no setPublicParameter call.
			TGFS_TPublicParametersModel m = getPublicParametersModel();

			if ( m != null )
			{
				AT_TPublicParameter p = m.getPublicParameter( getOptionName() );
				if ( p != null )
				{
					m.setPublicParameter( getOptionName(), null );
				}
			}
		}

		unregister();

		removeMouseListener();
		
		iRenderer = null;
		iEditor   = null;
	}
	
	@Override
	public int hashCode()
	{
		// Must agree with equals. With a model, option "timeout" hashes as
		// getUniqueParameterName("timeout"); without a model, as "timeout" itself; a null name
		// hashes to 0.
		String str = getPublicParametersModel() == null ? getOptionName() : getPublicParametersModel().getUniqueParameterName( getOptionName() );
		
		int result = str == null ? 0 : str.hashCode();
		
		return result;
	}
	
	@Override
	public boolean equals( Object obj )
	{
		if ( this == obj )
			return true;
		
		if ( obj == null )
			return false;
		
		// Exact class match, so instances of two different subclasses with the same option name
		// are never equal.
		if ( getClass() != obj.getClass() )
			return false;
		
		TGFS_TAbstractPublishable other = ( TGFS_TAbstractPublishable )obj;

		String str      = getPublicParametersModel()       == null ?       getOptionName() : getPublicParametersModel().getUniqueParameterName(       getOptionName() );
		String otherstr = other.getPublicParametersModel() == null ? other.getOptionName() : other.getPublicParametersModel().getUniqueParameterName( other.getOptionName() );
		
		// A null name equals only another null name.
		if ( str == null )
		{
			if ( otherstr != null )
				return false;
		}
		else if ( ! str.equals( otherstr ) )
			return false;
		
		return true;
	}

	private void register()
	{
		TGFS_TPublicParametersModel m = getPublicParametersModel();
		
		if ( getAllowPublicParameterSupport() && m != null )
		{
			m.registerPublishable( this );
		}
	}

	private void unregister()
	{
		TGFS_TPublicParametersModel m = getPublicParametersModel();
		
		if ( m != null )
		{
			m.unregisterPublishable( this );
		}
	}

	private void addMouseListener()
	{
		if ( iComponent != null && getPublicParametersModel() != null )
		{
			if ( iMouseListener == null )
			{
				iMouseListener = new TGFS_TPublicParameterMouseListener( this );
			}
			
			if ( iAddPublicParameterMouseListener )
			{
				iComponent.addMouseListener( iMouseListener );
			}
			
			// Subclasses use this hook to attach the same listener to further components.
			addPublicParameterMouseListener( iMouseListener );
		}
	}
	
	protected void addPublicParameterMouseListener( MouseListener ml )
	{
		// TODO: implement this in derived classes where necessary
	}

	protected void removePublicParameterMouseListener( MouseListener ml )
	{
		// TODO: implement this in derived classes where necessary
	}

	private void removeMouseListener()
	{
		// Runs only while both the component and the model are present, mirroring
		// addMouseListener.
		if ( iComponent != null && getPublicParametersModel() != null )
		{
			if ( iMouseListener != null )
			{
				iComponent.removeMouseListener( iMouseListener );
				
				removePublicParameterMouseListener( iMouseListener );
			}
		}
	}

	@Override
	public AT_TPublicParameter createPublicParameter()
    {
		AT_TPublicParameter retval = null;

		TGFS_TPublicParametersModel m = getPublicParametersModel();

		if ( m != null )
        {
			// The display name falls back to the option name: option "timeout" with no display
			// name gives a parameter shown as "timeout".
			retval = m.createPublicParameter( getOptionName(), getDisplayName() != null ? getDisplayName() : getOptionName() );
			
			// The parameter gets a one-entry type list holding this option's type info, which may
			// be the implicit fallback.
			Vector<AT_ITypeInfo> infos = new Vector<AT_ITypeInfo>( 1 );

			infos.add( getTypeInfo() );
			
			retval.setTypeInfos( infos );
        }

		return retval;
    }

	@Override
	public boolean getAllowPublicParameterSupport()
	{
		return iAllowPublicParameterSupport;
	}

	@Override
	public void setAllowPublicParameterSupport( boolean supported )
	{
		// Acts only on a real change, so repeated calls with the same value neither re-register
		// nor clear again; switching support off also removes the published parameter.
		if ( iAllowPublicParameterSupport != supported )
		{
			iAllowPublicParameterSupport = supported;
			
			if ( supported )
			{
				activate();
			}
			else
			{
				deactivate( true );
			}
		}	
	}

	@Override
	public String getDisplayName()
    {
	    return iDisplayName;
    }

	@Override
	public void setDisplayName( String displayName )
    {
		iDisplayName = displayName;
    }
	
	@Override
	public final TableCellEditor getPublicParamEditor()
	{
		// The editor and renderer each come from their own getPublishableEditor call and are
		// cached until deactivate.
		if ( iEditor == null )
		{
			iEditor = getPublishableEditor();
		}

		return iEditor;
	}
	
	@Override
	public final TableCellRenderer getPublicParamRenderer() 
	{
		if ( iRenderer == null )
		{
			iRenderer = getPublishableEditor();
		}
		
		return iRenderer;
	}
	
	// --- abstract methods ---

	@Override
	public abstract String getOptionName();

	@Override
	public abstract TGFS_TPublicParametersModel getPublicParametersModel();

	/**
	 * Supplies the object used as both the table cell renderer and the table cell editor for this
	 * option's public parameter.
	 */
	protected abstract TGFS_TAbstractPublishableEditor getPublishableEditor();

    /**
     * May return null; getTypeInfo then substitutes an implicit simple type.
     */
    protected abstract AT_ITypeInfo createTypeInfo();

    /**
     * Makes the next getTypeInfo call run createTypeInfo again.
     */
    protected void resetTypeInfo()
    {
        iTypeInfo = null;
    }

    @Override
    public AT_ITypeInfo getTypeInfo()
    {
        // createTypeInfo runs only when nothing is cached, at most once between resets.
        if ( iTypeInfo == null )
        {
            AT_ITypeInfo info = createTypeInfo();

            if ( info == null )
            {
                info = new AT_TSimpleType( AT_TSimpleType.Type.Implicit );
            }

            iTypeInfo = info;
        }

        return iTypeInfo;
    }
}

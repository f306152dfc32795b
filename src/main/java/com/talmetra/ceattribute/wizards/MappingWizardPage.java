/*
 * Wizard page that maps channels of one pixmap onto named CGA attributes, one editable table row
 * per attribute. Each Mapping row renders itself as an attr line that calls map_01, and
 * createAttribute joins these lines into the code of a single PixmapAttribute. The page registers
 * itself with the table's adapter in createControl and unregisters in dispose, so table edits call
 * redraw and therefore dialogChanged to revalidate. The table starts with one row when the wizard
 * supplies a source row.
 */
package com.talmetra.ceattribute.wizards;

import com.esri.lang.cga.ast.Style;
import com.esri.prt.clients.ce.IAttributeSourceRow;
import com.talmetra.ceattribute.Activator;
import com.talmetra.ceattribute.CEFunctionAttributeLayer;
import com.talmetra.ceattribute.I18N;
import com.talmetra.ceattribute.IImageKeys;
import com.talmetra.ceattribute.PixmapAttribute;
import com.talmetra.lang.cga.FunctionEvaluation;

import java.util.LinkedList;
import java.util.List;

import org.corebounce.adapters.ObjectAdapterFactory;
import org.corebounce.adapters.RowAdapter;
import org.corebounce.caf.AbstractAdapter;
import org.corebounce.caf.AdaptableField;
import org.corebounce.caf.Flags;
import org.corebounce.caf.IUpdater;
import org.corebounce.rcp.Log;
import org.corebounce.swt.ImageRegistry;
import org.corebounce.ui.IValidator;
import org.corebounce.ui.WizardUtilities;
import org.corebounce.util.ClassUtilities;
import org.corebounce.util.NumberUtilities;
import org.eclipse.swt.widgets.Composite;

@SuppressWarnings("javadoc")
public class MappingWizardPage extends PixmapWizardPage implements IUpdater{

	private final static Log			log			= Activator.getDefault().log;

	private final static String			MAPPINGS	= "Mappings";
	/**
	 * The column order matches MappingRowAdapter's indices 0 to 3.
	 */
	@AdaptableField(name = MAPPINGS, rowadapter = MappingRowAdapter.class, columns = { "Attribute", "Channel", "Minimum", "Maximum" })
	public List<Mapping>				mappings	= new LinkedList<>();

	/**
	 * One attribute mapping: which channel feeds it and the output range that the channel's 0..1
	 * values are mapped onto.
	 */
	public static class Mapping{

		public String	attribute	= "";
		public FunctionEvaluation.Channel	channel		= FunctionEvaluation.Channel.RED;
		public double	min			= 0;
		public double	max			= 1;

		public Mapping() {
		}

		/**
		 * Seeded from a source row's name with the brightness channel; the range stays 0..1.
		 */
		public Mapping(final IAttributeSourceRow row) {
			attribute = row.getName();
			channel = FunctionEvaluation.Channel.BRIGHTNESS;
		}

		public Mapping(final Mapping mapping) {
			attribute = mapping.attribute;
			channel = mapping.channel;
			min = mapping.min;
			max = mapping.max;
		}

		/**
		 * Returns an error message, or null when the row is valid; only emptiness is checked here,
		 * while uniqueness across rows is checked in validate.
		 */
		public String isValid() {
			if (attribute.length() == 0)
				return I18N.ATTRIBUTE_CANNOT_BE_EMPTY.value();
			return null;
		}

		/**
		 * For attribute height, a channel that prints as RED and range 0 to 1, this yields "\n//
		 * map RED[0..1] to height[0.0...1.0]\nattr height = map_01(RED, 0.0, 1.0)\n".
		 */
		public String toCGA() {
			StringBuilder sb = new StringBuilder();
			sb.append("\n// map ").append(channel).append("[0..1] to ").append(attribute).append('[').append(min).append("...").append(max).append("]\nattr ").append(attribute).append(" = ").append("map_01").append("(")
					.append(channel).append(", ").append(min).append(", ").append(max).append(")\n");
			return sb.toString();
		}	
	}

	public static class MappingRowAdapter extends RowAdapter<Mapping>{

		public MappingRowAdapter() {
			// Column widths, value types and flags in the order attribute, channel, minimum,
			// maximum.
			super(new int[] { 150, 100, 80, 80 }, new Class[] { ClassUtilities.CLS_String, FunctionEvaluation.Channel.class, ClassUtilities.CLS_double, ClassUtilities.CLS_double }, new Flags[] { flags(), flags(), flags(), flags() });
		}

		private static Flags flags() {
			return new Flags();
		}

		@Override
		public Mapping createRow(Mapping copy) {
			// A null copy gives a default row (RED, 0..1); otherwise the given row is copied field
			// by field.
			return copy == null ? new Mapping() : new Mapping(copy);
		}

		@Override
		public Object getValue(List<Mapping> model, Mapping row, int columnIndex) {
			switch (columnIndex) {
				case 0:
					return row.attribute;
				case 1:
					return row.channel;
				case 2:
					return NumberUtilities.valueOf(row.min);
				case 3:
					return NumberUtilities.valueOf(row.max);
				default:
					return null;
			}
		}

		@Override
		public void set(List<Mapping> model, Mapping row, int columnIndex, Object v) {
			switch (columnIndex) {
				case 0:
					// Typed text is passed through Style.makeCGAname so the stored attribute name
					// is a CGA name.
					row.attribute = Style.makeCGAname(v.toString(), true);
					break;
				case 1:
					row.channel = (FunctionEvaluation.Channel) v;
					break;
				case 2:
					// Any Number is accepted and widened to double.
					row.min = ((Number) v).doubleValue();
					break;
				case 3:
					row.max = ((Number) v).doubleValue();
					break;
				default:
			}
		}
	}

	protected MappingWizardPage(final AttributeLayerWizard wizard) {
		super(wizard, "mapping", I18N.MAPPING.value(), ImageRegistry.getPluginImageDescriptor(Activator.ID, IImageKeys.MAPPING)); //$NON-NLS-1$

		// Without a source row the table starts empty, so validate fails until a row is added.
		IAttributeSourceRow row = wizard.getRow();
		if (row != null) {
			mappings.add(new Mapping(row));
		}

	}

	@Override
	public void dispose() {
		// Undoes the registration made in createControl.
		getFieldInfo(MAPPINGS).getAdapter().unregister(this);
		super.dispose();
	}

	@Override
	public void createControl(Composite parent) {
		super.createControl(parent);
		Composite composite = (Composite) getControl();
		ObjectAdapterFactory.createInputFields(composite, this);

		// Registered after the inputs exist, so every later table change reaches redraw.
		getFieldInfo(MAPPINGS).getAdapter().register(this);
	}

	@Override
	public void redraw(AbstractAdapter<?> source) {
		dialogChanged();
	}

	@Override
	protected boolean validate() {
		// check image file
		if (!super.validate())
			return false;

		// The first check needs at least one row and distinct names, comparing every pair and
		// skipping a row against itself, so two rows named height fail even with different
		// channels. The second check returns the message of the first row whose own check fails.
		return WizardUtilities.validatorCheck(this, I18N.MAPPING.value(), mappings,

		new IValidator<List<Mapping>>() {
			@Override
			public String isValid(List<Mapping> mappings) {
				if (mappings.isEmpty())
					return I18N.MUST_CONTAIN_AT_LEAST_ONE_ATTRIBUTE.value();

				for (Mapping m1 : mappings) {
					for (Mapping m2 : mappings) {
						if (m1 == m2)
							continue;
						if (m1.attribute.equals(m2.attribute))
							return I18N.ATTRIBUTES_MUST_BE_UNIQE.value();
					}
				}

				return null; //valid
			}
		},

		new IValidator<List<Mapping>>() {
			@Override
			public String isValid(List<Mapping> mappings) {
				for (Mapping m1 : mappings) {
					String result = m1.isValid();
					if (result != null)
						return result;
				}

				return null; //valid
			}
		});
	}

	@Override
	public PixmapAttribute createAttribute(CEFunctionAttributeLayer layer) {
		try {
			StringBuilder sb = new StringBuilder();
			for (Mapping m : mappings) {
				sb.append(m.toCGA());
			}

			// Rows are joined in table order; bounds is the inherited field.
			return new PixmapAttribute(layer, getPixmapPath(), bounds, sb.toString());
		} catch (Exception e) {
			log.severe("Could not add attribute layer.", e);
			return null;
		}

	}
}

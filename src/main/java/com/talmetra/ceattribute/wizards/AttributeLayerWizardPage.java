/*
 * Shows the first wizard page: a name field and radio buttons for five layer kinds (texture,
 * obstacle, mapping, terrain, function), each tied to its own follow-up page. The follow-up pages
 * are built in setWizard because the function page's starting code depends on the wizard's source
 * row. Picking a button presets the name and makes that button's page the next page. dialogChanged
 * re-validates the name and the selection after each change. The page disposes all five follow-up
 * pages together with itself.
 */
package com.talmetra.ceattribute.wizards;

import com.talmetra.ceattribute.Activator;
import com.talmetra.ceattribute.I18N;
import com.talmetra.ceattribute.IImageKeys;

import org.corebounce.swt.ImageRegistry;
import org.corebounce.ui.DefaultSelectionListener;
import org.corebounce.ui.InputVerifiers;
import org.corebounce.ui.Managed;
import org.corebounce.ui.WizardUtilities;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The main selection page of the wizard of selecting which kind of new map layer it is.
 */
public class AttributeLayerWizardPage extends WizardPage
{
    /**
     * Starting text for the function page when the wizard has no source row; every line is a
     * comment, so it declares no attribute until the user edits it.
     */
    private static final String INITIAL_FUNCTION_CODE =
                "//----------------------------- \n" +
                "//example attribute functions:\n" +
                "//(note that you can enter several\n" +
                "//attributes for one attribute layer)\n" +
                "//-----------------------------\n" +
                "//attr elevation = sin(u * 6.3) * cos(v * 6.3) * 100\n" +
                "//attr height    = exp(u * 5)\n" +
                "//attr selection = rand > 0.5\n";

    protected final Managed<Text>   nameTextUI = new Managed<Text>();
    protected final Managed<Button> mappingUI = new Managed<Button>();
    protected final Managed<Button> textureUI = new Managed<Button>();
    protected final Managed<Button> terrainUI = new Managed<Button>();
    protected final Managed<Button> functionUI = new Managed<Button>();
    protected final Managed<Button> obstacleUI = new Managed<Button>();
    protected Composite group;

    private MappingWizardPage mappingPage;
    private FunctionWizardPage functionPage;
    private TextureWizardPage  texturePage;
    private HeightmapWizardPage terrainPage;
    private ObstacleWizardPage obstacleWizardPage;

    /**
     * Null until a radio button is picked; both getNextPage and getLayerPage return it.
     */
    LayerWizardPage nextPage;

    public AttributeLayerWizardPage() {
        super("wizardPage");
        setTitle(I18N.NEW_MAP_LAYER.value());
        setDescription(I18N.THIS_WIZARD_CREATES_A_NEW_MAP_LAYER.value());
    }
    @Override
    public void setWizard(IWizard newWizard)
    {
        super.setWizard(newWizard);

        // The cast requires this page to belong to an AttributeLayerWizard; any other wizard
        // throws ClassCastException here.
        AttributeLayerWizard wizard = (AttributeLayerWizard) newWizard;
        
        String initialFunctionCode = INITIAL_FUNCTION_CODE;
        if (wizard.getRow() != null)
        {
            // With a row, the code declares a single attribute named after the row, e.g. a row
            // named height whose type's default string is 0 gives "attr height = 0".
            initialFunctionCode =
                    "attr " + wizard.getRow().getName() + " = " + wizard.getRow().getType().getDefaultValueString() + '\n'; 
                    
        }

        
        mappingPage = new MappingWizardPage(wizard);
        functionPage = new FunctionWizardPage(wizard, "Function", initialFunctionCode);
        texturePage = new TextureWizardPage(wizard);
        terrainPage = new HeightmapWizardPage(wizard);
        obstacleWizardPage = new ObstacleWizardPage(wizard);
        
    }

    @Override
    public void dispose()
    {
        // Disposal relies on setWizard having already created all five pages.
        mappingPage.dispose();
        functionPage.dispose();
        texturePage.dispose();
        terrainPage.dispose();
        obstacleWizardPage.dispose();
        super.dispose();
    }

    /**
     * @see IDialogPage#createControl(Composite)
     */
    public void createControl(Composite parent)
    {
        // The controls sit in a scrolled composite so the layout can scroll when the dialog is
        // smaller than its preferred size.
        ScrolledComposite scrollComposite = new ScrolledComposite(parent, SWT.V_SCROLL | SWT.H_SCROLL | SWT.SINGLE);

        final Composite composite = new Composite(scrollComposite, SWT.NULL);
        GridLayout layout = new GridLayout();
        // Three outer columns; the button group below spans all three through its GridData.
        layout.numColumns = 3;
        layout.verticalSpacing = 9;
        composite.setLayout(layout);

        WizardUtilities.setupWizardRow(composite, I18N.LAYER_NAME.value(), nameTextUI, new ModifyListener()
        {
            public void modifyText(ModifyEvent e)
            {
                dialogChanged();
            }
        });
        nameTextUI.addVerifyListener(InputVerifiers.nonEmpty(I18N.LAYER_MUST_HAVE_A_NAME.value()));

        group = new Composite(composite, SWT.NULL);
        // Each createButton call adds an icon button and a label, so four equal columns hold two
        // layer kinds per row; five kinds fill two rows and half of a third.
        group.setLayout(new GridLayout(4, true));

        createButton(group, I18N.TEXTURE.value(), textureUI, IImageKeys.TEXTURE,  texturePage);
        createButton(group, I18N.OBSTACLE.value(), obstacleUI, IImageKeys.OBSTACLE,  obstacleWizardPage);
        
        createButton(group, I18N.MAPPING.value(), mappingUI, IImageKeys.MAPPING,  mappingPage);
        createButton(group, I18N.TERRAIN.value(), terrainUI, IImageKeys.HEIGHTMAP, terrainPage);
        
        createButton(group, I18N.FUNCTION.value(), functionUI, IImageKeys.FUNCTION, functionPage);

        group.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true, false, 3, 1));

        // Runs once at creation so the page starts incomplete, with an empty name and no kind
        // selected.
        dialogChanged();

        scrollComposite.setContent(composite);
        scrollComposite.setExpandHorizontal(true);
        scrollComposite.setExpandVertical(true);
        // The minimum size is the composite's preferred size; scroll bars appear only when the
        // visible area is smaller.
        scrollComposite.setMinSize(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT));

        // The shell's minimum width is the parent's preferred width plus 20 pixels, and its
        // minimum height is the content's preferred height.
        parent.getShell().setMinimumSize(parent.computeSize(SWT.DEFAULT, SWT.DEFAULT).x + 20, composite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);

        scrollComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

        setControl(scrollComposite);
    }

    void dialogChanged()
    {
        // Slot 0 holds the non-empty name check and slot 1 the layer-type selection check over the
        // button group; updateStatus receives both results together.
        boolean status[] = new boolean[2];
        status[0] = WizardUtilities.validatorCheck(this, I18N.NAME.value(), getLayerName(), InputVerifiers.nonEmpty(I18N.MUST_BE_SPECIFIED.value()));
        status[1] = WizardUtilities.oneSelectedCheck(this, group, I18N.A_LAYER_TYPE_MUST_BE_SELECTED.value());

        WizardUtilities.updateStatus(this, status);
    }

    public String getLayerName() {
        return nameTextUI.get().getText();
    }

    public IWizardPage getNextPage() {
        return nextPage;
    }

    public LayerWizardPage getLayerPage() {
        return nextPage;
    }

    private void createButton(Composite parent, String text, final Managed<Button> button, String imagePath, final LayerWizardPage page)
    {
        // Radio style means that choosing one button in the group clears the others.
        Button b = new Button(parent, SWT.RADIO);
        // The tooltip holds the kind's text, which the selection listener reads back to build the
        // default layer name.
        b.setToolTipText(text);

        button.set(b);

        button.get().setImage(ImageRegistry.getPluginImage(Activator.ID, imagePath));

        button.addSelectionListener(new DefaultSelectionListener()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // Overwrites any name already typed each time a kind is picked; this setText also
                // fires the modify listener, which runs dialogChanged before nextPage changes.
                nameTextUI.get().setText(I18N.NEW_Button_e_getSource_getToolTipText.value(((Button)e.getSource()).getToolTipText()));

                nextPage = page;

                // Re-validates after nextPage points to the chosen page, so the wizard's finish
                // check sees the new follow-up page.
                dialogChanged();
            }
        });

        Label label = new Label(parent, SWT.NULL);
        label.setText(text);
    }
}

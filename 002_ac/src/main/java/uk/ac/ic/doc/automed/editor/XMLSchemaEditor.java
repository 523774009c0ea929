/*
 * Implements a Swing window that loads an XML Schema file or a Postgres database into AutoMed
 * schemas. It shows the schema as a tree on the left, with messages and generated text on the
 * right, and its menus add keys and key references, run schema transforms and write output. Menu
 * handlers share several fields: doc, the XSDOM document the tree is built from; schema, the
 * AutoMed schema the transforms replace; sourceSchema, the wrapped source that key and link
 * actions replace; and schemaName and xsw. Only the load handlers and the second constructor set
 * most of these, so later actions depend on a load first. A tree selection listener records the
 * selected paths for the key and link actions, and output rebuilds doc from the current tree.
 */
package uk.ac.ic.doc.automed.editor;

import java.awt.dnd.DnDConstants;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import uk.ac.evmerel.dcs.automed.qproc.QueryReformulator;
import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.Pathway;
import uk.ac.ic.doc.automed.reps.Protocol;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.Transformation;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapper;
import uk.ac.ic.doc.automed.wrappers.DataSourceException;
import uk.ac.ic.doc.automed.wrappers.PostgresWrapperFactory;
import uk.ac.ic.doc.automed.wrappers.SQLWrapperFactory;
import uk.ac.ic.doc.automed.wrappers.XMLFileFilter;
import uk.ac.ic.doc.automed.wrappers.XMLSchemaWrapper;
import uk.ac.ic.doc.automed.wrappers.XMLSchemaWrapperFactory;
import uk.ac.ic.doc.automed.xmlschema.AutoMedToXSDOM;
import uk.ac.ic.doc.automed.xmlschema.XMLSchemaBuilder;
import uk.ac.ic.doc.automed.xmlschema.output.RelationalOutputter;
import uk.ac.ic.doc.automed.xmlschema.output.XMLOutputter;
import uk.ac.ic.doc.automed.xmlschema.output.XMLSchemaOutputter;
import uk.ac.ic.doc.automed.xmlschema.transform.HighLevelToHDM;
import uk.ac.ic.doc.automed.xmlschema.transform.XMLSchemaTransform;
import uk.ac.ic.doc.automed.xmlschema.tree.BuildJTree;
import uk.ac.ic.doc.automed.xmlschema.tree.IconAndTipRenderer;
import uk.ac.ic.doc.automed.xmlschema.tree.TreeDragSource;
import uk.ac.ic.doc.automed.xmlschema.tree.TreeDropTarget;
import uk.ac.ic.doc.automed.xmlschema.xsdomobject.ComplexType;
import uk.ac.ic.doc.automed.xmlschema.xsdomobject.Document;
import uk.ac.ic.doc.automed.xmlschema.xsdomobject.Element;
import uk.ac.ic.doc.automed.xmlschema.xsdomobject.XSDOMObject;

/**
 *This class manages the main Xml Schema Editor
 */
public class XMLSchemaEditor extends GUITool{
    
    /**
     * Lets tree nodes be dragged with a move action.
     */
    private TreeDragSource ds;
    /**
     * Receives drops on the tree and is given the text area and this editor, so it can report to
     * the text area and reach the editor's schemas.
     */
    private TreeDropTarget dt;
    /**
     * Model over the tree built from doc; its root is the starting point when the schema is
     * written out.
     */
    private DefaultTreeModel treeModel;
    private DefaultMutableTreeNode leadSelection;
    /**
     * Set while writing output to the first node of the tree's preorder walk, which is the root.
     */
    private DefaultMutableTreeNode rootNode;
    /**
     * Shared by every editor instance; actions list the current schema only when the level is at
     * least 3.
     */
    private static int debug = 0;
    /**
     * XSDOM document for the loaded schema; file and database loads replace it, and schema output
     * rebuilds it from the tree.
     */
    private Document doc; 
    /**
     * Every selected path, or null when nothing is selected; the key action needs exactly one and
     * the link action exactly two.
     */
    private TreePath[] selectedPaths = null;
    /**
     * AutoMed schema that "XMLSchema to HDM" and "HDM to Relational" each replace with their
     * result.
     */
    private Schema schema;
    /**
     * Schema of the opened source; each successful key or link replaces it with the schema that
     * adds the constraint.
     */
    private Schema sourceSchema;
    private String filename;
    /**
     * Base name of the last file or database opened; output looks up the source schema through it.
     */
    private String schemaName;
    private java.util.Enumeration nodes;
    /**
     * Wrapper of the last file opened; a database load sets it to null, and relational output
     * tests it to tell the two apart.
     */
    private XMLSchemaWrapper xsw;
       
    private javax.swing.JMenuItem openMenuItem;
    private javax.swing.JMenuItem contentMenuItem;
    private javax.swing.JMenuItem pkMenuItem;
    private javax.swing.JMenuItem transformHDMToRelMenuItem;
    private javax.swing.JMenuItem deleteMenuItem;
    private javax.swing.JDesktopPane desktopPane;
    private javax.swing.JMenu outputMenu;
    private javax.swing.JMenu transformMenu;
    private javax.swing.JMenu fileMenu;
    private javax.swing.JInternalFrame jInternalFrame1;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JSplitPane jSplitPane1;
    private javax.swing.JTree leftTree;
    private javax.swing.JMenuBar menuBar;
    private javax.swing.JMenuItem linkMenuItem;
    private javax.swing.JMenuItem openDbMenuItem;
    private javax.swing.JMenuItem outputRelationalMenuItem;
    private javax.swing.JScrollPane rightScrollPane;
    private javax.swing.JTextArea textArea;
    private javax.swing.JMenuItem outputXMLSchemaMenuItem;
    private javax.swing.JMenuItem transformMenuItem;
    private JFileChooser fileChooser;
    private JFileChooser fileChooserOutput;
    private XMLFileFilter fileFilter;
    
    /** Creates new form XMLSchemaEditor */
    public XMLSchemaEditor() {
        // Must run first, since it creates the tree and text area that the drag source, drop
        // target and renderer are attached to.
        initComponents();
    ds = new TreeDragSource(leftTree, DnDConstants.ACTION_MOVE);
    dt = new TreeDropTarget(leftTree,textArea,this);
    
    // Cell renderer for the tree, given three icons loaded from fixed absolute paths.
    IconAndTipRenderer renderer = new IconAndTipRenderer(
        new ImageIcon("/homes/jdoe/automed/XMLSchema/icons/dir_open.gif"),
        new ImageIcon("/homes/jdoe/automed/XMLSchema/icons/dir.gif"),
        new ImageIcon("/homes/jdoe/automed/XMLSchema/icons/ball_red.gif"));
        leftTree.setCellRenderer(renderer );
        
    }
    
    /**
     * Opens the editor on a given schema and document. The tree is built from doc before the
     * fields are set, so if building fails, doc and schema stay null and only the message is
     * printed.
     */
    public XMLSchemaEditor(Schema schema, Document doc) {
        initComponents();
    ds = new TreeDragSource(leftTree, DnDConstants.ACTION_MOVE);
    dt = new TreeDropTarget(leftTree,textArea,this);
    IconAndTipRenderer renderer = new IconAndTipRenderer(
        new ImageIcon("/homes/jdoe/automed/XMLSchema/icons/dir_open.gif"),
        new ImageIcon("/homes/jdoe/automed/XMLSchema/icons/dir.gif"),
        new ImageIcon("/homes/jdoe/automed/XMLSchema/icons/ball_red.gif"));
        leftTree.setCellRenderer(renderer);
        
        try
            {
                DefaultMutableTreeNode topNode = new BuildJTree(doc).createJTree();
                treeModel = new DefaultTreeModel(topNode);
                leftTree.setModel(treeModel);
                jScrollPane1.setViewportView(leftTree);
                this.doc = doc;
                this.schema = schema;
            }
            catch(Exception e)
            {
                System.out.println(e.getMessage());
            }
        
        
        
    }
    
       
    /**
     * Static, so one call changes the debug level for every editor.
     */
    public static void setDebugLevel(int i){ debug=i;}
    public static boolean atDebugLevel(int i){return (debug>=i);}

    public void setSchema(Schema schema)
    {
     this.schema=schema;   
    }
    
    public Schema getSchema()
    {
    return schema;    
    }

    /** The source schema of the file opened, which dragging nodes in the tree changes */
    public Schema getSourceSchema()
    {
    return sourceSchema;
    }

    public void setSourceSchema(Schema schema)
    {
    sourceSchema = schema;
    }
    
    /**
     * Recursively adds each ComplexType found below node to doc as a root type, descending only
     * through ComplexType children. For root → A (ComplexType) → B (Element) → C (ComplexType), A
     * is added and searched, but B is not descended into, so C is not added.
     */
    private void addXSDOMComplexType(DefaultMutableTreeNode node)
    {
       DefaultMutableTreeNode child=null;
       XSDOMObject child_element=null;
       for(int i = 0; i < node.getChildCount(); i++)
      {
       
       child = (DefaultMutableTreeNode)node.getChildAt(i);
       child_element = (XSDOMObject)child.getUserObject();
       if(child_element instanceof ComplexType)
       {
        doc.addRootType((ComplexType)child_element);
        addXSDOMComplexType(child);
       }
            
      }       
    }
    
    
    /**
     * Runs when the output chooser's dialog closes. It builds a new Document from the current
     * tree, writes the schema file and shows its text, then writes instance data for it beside the
     * file.
     */
    private void fileChooserOutputActionPerformed(java.awt.event.ActionEvent evt)
    {
      //add the complex types to the doc variable
       XSDOMObject root_element=null;
        
      // The first element of a preorder enumeration is the root itself, so the next line takes the
      // root node.
      nodes = ((DefaultMutableTreeNode)treeModel.getRoot()).preorderEnumeration();
      rootNode = ((DefaultMutableTreeNode)nodes.nextElement());
      root_element = (XSDOMObject)rootNode.getUserObject();
      
      // The new document's top element copies the name and type of the tree's root object.
      Element schema_element = new Element(root_element.getName(),root_element.getType());
      doc = new Document(schema_element);
      
         // The root is added before the walk below, so doc lists the root type first, then the
         // nested complex types in tree order.
         if(root_element instanceof ComplexType)
       {
        doc.addRootType((ComplexType)root_element);
       }
      addXSDOMComplexType(rootNode);
      // Adds the W3C XML Schema namespace as the document's processing instruction.
      doc.addPI("http://www.w3.org/2001/XMLSchema");
      
      // The document is rebuilt before this check, so a null selection or a cancelled dialog still
      // replaces doc and then returns without writing anything.
      File file = fileChooserOutput.getSelectedFile();
      if (file == null || !JFileChooser.APPROVE_SELECTION.equals(evt.getActionCommand())){
      return;
      }
      
        filename = file.getName();
        String path = file.getPath();
      
      try
          { 
        
            // The same outputter first returns the schema text for the display, then writes it to
            // the chosen path.
            XMLSchemaOutputter xso = new XMLSchemaOutputter(path);
           textArea.setText(xso.output(doc)); 
            xso.output(path,doc);
          
            // schemaName comes from the last file or database opened. Its wrapped schema (a file's
            // is named with "_src") is attached as the single source, and the XML output's queries,
            // which name its objects, are posed on it, so the query reformulator can fetch
            // instance data for the XML output. The editor's source schema, which keys, links and
            // drags have changed, is kept.
            Schema sourceSchema = Schema.getSchema(Schema.exists(schemaName+"_src") ? schemaName+"_src" : schemaName);
            Schema[] attachedSchemas = new Schema[1];
            attachedSchemas[0] = sourceSchema;
            QueryReformulator qr = new QueryReformulator(sourceSchema, attachedSchemas);
            
            XMLOutputter xout = new XMLOutputter(doc,qr,xso.getSchemaLocation());
            // Prints the instance data to standard output as well as writing it to the file below.
            System.out.println(xout.output());
            // The data file is beside it, named with the file name up to its first dot, so
            // "/tmp/out.xsd" becomes "/tmp/out.xml" and "/tmp/out" "/tmp/out.xml".
            xout.output(new File(file.getParentFile(), filename.replaceFirst("\\..*", "")+".xml").getPath());
          }
          catch(Exception e)
          {
              e.printStackTrace();
          }
      
    }
    
    /**
     * Creates every widget, wires the chooser, tree and menu listeners, and lays out the window;
     * each menu item calls one handler method of this class.
     */
    private void initComponents() {
        desktopPane = new javax.swing.JDesktopPane();
        jInternalFrame1 = new javax.swing.JInternalFrame();
        jSplitPane1 = new javax.swing.JSplitPane();
        jScrollPane1 = new javax.swing.JScrollPane();
        fileChooser = new javax.swing.JFileChooser();
               //fileFilter
        fileFilter = new XMLFileFilter();
        // The open chooser shows only .xml and .xsd files; the output chooser gets no filter.
        fileFilter.addExtension("xml");
        fileFilter.addExtension("xsd");
        fileFilter.setDescription("XML Documents");
        fileChooser.setFileFilter(fileFilter);
        
        fileChooserOutput = new javax.swing.JFileChooser();
        
        // Loading happens in this listener, which the chooser fires when a dialog opened by "Open
        // file" is closed, by Open or by Cancel.
        fileChooser.addActionListener(
        new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt){
                XMLSchemaEditor.this.fileChooserActionPerformed(evt);
            }});
            
        fileChooserOutput.addActionListener(
        new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt){
                XMLSchemaEditor.this.fileChooserOutputActionPerformed(evt);
            }});
            
            
        leftTree = new javax.swing.JTree();
        // Keeps the node at the end of the lead path and all selected paths up to date on every
        // selection change.
        leftTree.addTreeSelectionListener(
        new TreeSelectionListener()
            {
                public void valueChanged(TreeSelectionEvent e)
                {
                  // The new lead path is null when the selection is cleared; leadSelection then
                  // keeps the previous node, while selectedPaths becomes null.
                  TreePath lead = e.getNewLeadSelectionPath();
                  if(lead !=null)
                  {
                    leadSelection = (DefaultMutableTreeNode)lead.getLastPathComponent();
                  }
                  // The key and link actions read this array. The link action takes element 0 as
                  // the referenced element and element 1 as the referencing one.
                  selectedPaths = leftTree.getSelectionPaths();
                }
            }
        );
      
        rightScrollPane = new javax.swing.JScrollPane();
        textArea = new javax.swing.JTextArea();
        // Wraps long lines at word boundaries, so long generated text stays readable in the right
        // pane.
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true); 
        menuBar = new javax.swing.JMenuBar();
        transformMenu = new javax.swing.JMenu();
        
        linkMenuItem = new javax.swing.JMenuItem();
        transformMenuItem = new javax.swing.JMenuItem();
        outputXMLSchemaMenuItem = new javax.swing.JMenuItem();
        outputMenu = new javax.swing.JMenu();
        transformHDMToRelMenuItem = new javax.swing.JMenuItem();
        pkMenuItem = new javax.swing.JMenuItem();
        outputRelationalMenuItem = new javax.swing.JMenuItem();
        deleteMenuItem = new javax.swing.JMenuItem();
        fileMenu = new javax.swing.JMenu();
        contentMenuItem = new javax.swing.JMenuItem();
        openMenuItem = new javax.swing.JMenuItem();
        openDbMenuItem = new javax.swing.JMenuItem();

        // The desktop pane holds a single internal frame, which holds the tree and text split.
        desktopPane.setPreferredSize(new java.awt.Dimension(800, 400));
        setDefaultLookAndFeelDecorated(true);
        setTitle("XML Schema Editor");
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        jInternalFrame1.setIconifiable(true);
        jInternalFrame1.setMaximizable(true);
        jInternalFrame1.setResizable(true);
        jInternalFrame1.setTitle("Schema Layout Editor");
        jInternalFrame1.setToolTipText("This is the layout editor");
        jInternalFrame1.setVisible(true);
        // The tree pane starts 200 pixels wide.
        jSplitPane1.setDividerLocation(200);
        jSplitPane1.setLeftComponent(jScrollPane1);
        
        rightScrollPane.setViewportView(textArea); 
        jSplitPane1.setRightComponent(rightScrollPane);
        
        jInternalFrame1.getContentPane().add(jSplitPane1, java.awt.BorderLayout.CENTER);

        // Places the internal frame at (50, 20) with a size of 550 by 320 inside the desktop pane.
        jInternalFrame1.setBounds(50, 20, 550, 320);
        desktopPane.add(jInternalFrame1, javax.swing.JLayeredPane.DEFAULT_LAYER);

        getContentPane().add(desktopPane, java.awt.BorderLayout.CENTER);

        
        fileMenu.setText("File");
        
        openMenuItem.setText("Open file");
        openMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
               openMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(openMenuItem);

        openDbMenuItem.setText("Open database");
        openDbMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
               openDbMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(openDbMenuItem);
        
                
        menuBar.add(fileMenu);

        transformMenu.setText("Transform");
        
        transformMenuItem.setText("XMLSchema to HDM");
        transformMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
               transformMenuItemActionPerformed(evt);
            }
        });
        transformMenu.add(transformMenuItem);
        
        transformHDMToRelMenuItem.setText("HDM to Relational");
        transformHDMToRelMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
               transformHDMToRelMenuItemActionPerformed(evt);
            }
        });
        transformMenu.add(transformHDMToRelMenuItem);
        
        
        linkMenuItem.setText("Link");
        linkMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
               linkMenuItemActionPerformed(evt);
            }
        });
        transformMenu.add(linkMenuItem);

        
        pkMenuItem.setText("Make Primary Key");
        pkMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                pkMenuItemActionPerformed(evt);
            }
        });
        transformMenu.add(pkMenuItem);
        deleteMenuItem.setText("Delete");
        deleteMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
            }
        });
        transformMenu.add(deleteMenuItem);
        menuBar.add(transformMenu);

        outputMenu.setText("Output");
        outputXMLSchemaMenuItem.setText("Output XMLSchema");
        outputXMLSchemaMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // Only opens the dialog. Writing happens in the output chooser's action listener
                // when the dialog is closed, and only on approval.
                fileChooserOutput.showOpenDialog(null);
            }
        });
        outputMenu.add(outputXMLSchemaMenuItem);
        
                
        
        outputRelationalMenuItem.setText("Output Relational Schema");
        outputRelationalMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                outputRelationalMenuItemActionPerformed(evt);
            }
        });
        outputMenu.add(outputRelationalMenuItem);
        
        
        menuBar.add(outputMenu);
        
        setJMenuBar(menuBar);
        // Sizes the window to the desktop pane's preferred 800 by 400, plus the menu bar.
        pack();
    }
    
    /**
     * Loads the chosen XML Schema file. It returns at once on cancel or no selection, and
     * otherwise rebuilds the AutoMed schemas, doc and tree for that file.
     */
    private void fileChooserActionPerformed(java.awt.event.ActionEvent evt )
    {
        File file = fileChooser.getSelectedFile();
        if (file == null || !JFileChooser.APPROVE_SELECTION.equals(evt.getActionCommand())){
            return;
        }
        filename = file.getName();
        String path = file.getPath();
        
        // The schema name is the file name up to its first dot: "orders.v2.xsd" gives "orders",
        // and a name with no dot is used whole.
        int dot = filename.indexOf(".");
        schemaName = dot < 0 ? filename : filename.substring(0,dot);
        try
        {
            XMLSchemaWrapperFactory wrapperFactory = new XMLSchemaWrapperFactory();
            wrapperFactory.setFeatures(0);
            // The xmlschema model is created only if it is not already present.
            if(!Model.exists("xmlschema"))
            wrapperFactory.createModel();
            // The existing schema with the same name and its source schema (named with "_src")
            // are retracted first, so reopening a file rebuilds them under the same names.
            if(Schema.exists(schemaName))
            Schema.getSchema(schemaName).retract();
            Schema.retract(schemaName+"_src");
            // Wraps the file through the dom protocol from a file: URL, with an empty user and
            // password, and names the wrapped schema with "_src".
            xsw = (XMLSchemaWrapper)(AutoMedWrapper.selectNewAutoMedWrapper("", "", Protocol.getProtocol("dom"),
                    "uk.ac.ic.doc.automed.wrappers.XMLSchemaWrapper",
                    "file:"+path, schemaName+"_src", wrapperFactory));
            // The document is taken from the factory after the wrapper has been created from it.
            doc = wrapperFactory.getDoc();
            sourceSchema = xsw.getSchema();
            // sourceSchema is the wrapper's schema, of the xmlschema objects that the key and link
            // actions change. schema is a separate AutoMed schema that the transforms replace.
            schema = xsw.newAutoMedSchema(schemaName);
            // The tree shows only the newly loaded document; the previous tree model is replaced.
            DefaultMutableTreeNode topNode = new BuildJTree(doc).createJTree();
            treeModel = new DefaultTreeModel(topNode);
            leftTree.setModel(treeModel);
            jScrollPane1.setViewportView(leftTree);
            
            
        } catch (DataSourceException ex) {
            System.out.println(ex.getMessage());
                textArea.setText(ex.getMessage());
            ex.printStackTrace();
        } catch(Exception e)
        {
            System.out.println("Editor message: "+e.getMessage());
            e.printStackTrace();
        }   
    }
    
    private void openMenuItemActionPerformed(java.awt.event.ActionEvent evt)
    {
    fileChooser.showOpenDialog(null);    
    }
    
    /**
     * Loads a fixed local Postgres database: it wraps it, builds a high-level schema, transforms
     * that to HDM, and shows the HDM schema as the tree.
     */
    private void openDbMenuItemActionPerformed(java.awt.event.ActionEvent evt)
    {
        String dbUser = "postgres";
        String dbPassword = "<db-password>";
        String driverName = "org.postgresql.Driver";
        String dbConnection = "jdbc:postgresql://localhost/automeddata";
        String dbName = "automeddata";
        String owner = "jdoe";
        
        try{   
            // Set before any step that can fail, so schemaName names the database even if loading
            // then fails.
            schemaName = dbName;
            SQLWrapperFactory factory = new PostgresWrapperFactory();
            factory.setFeatures(22);
            // Any schema already named after the database, and its high-level schema, are retracted
            // before the wrapper recreates them.
            if(Schema.exists(dbName))
            Schema.getSchema(dbName).retract();
            Schema.retract(dbName+"_am");
            AutoMedWrapper wrapper = AutoMedWrapper.selectNewAutoMedWrapper(dbUser,dbPassword, 
                                         Protocol.assertProtocol("jdbc"),driverName,dbConnection,
                                         dbName, factory);
            // High-level schema built from the wrapper, named after the database with "_am".
            Schema amSchema = factory.createAutoMedSchema(wrapper, dbName+"_am");
            HighLevelToHDM hL = new HighLevelToHDM(amSchema);
            Schema hdmSchema = hL.TransformToHDM("sql_22", 0);
            textArea.setText("Created schema "+dbName+" from database "+dbConnection);
            
            if(atDebugLevel(3))
            {
                hdmSchema.listSchema();
            }
            // The source schema is now the database's; no file wrapper is left.
            schema = hdmSchema;
            sourceSchema = wrapper.getSchema();
            xsw = null;
            // The document and tree come from the HDM schema, not from a file.
            doc = new XMLSchemaBuilder(hdmSchema).createXSDOM();
            DefaultMutableTreeNode topNode = new BuildJTree(doc).createJTree();
            treeModel = new DefaultTreeModel(topNode);
            leftTree.setModel(treeModel);
            jScrollPane1.setViewportView(leftTree);
            
        }catch(AutoMedException e)
         {
         textArea.setText("There was a problem opening the database "+dbConnection+"\n"+e.getMessage());
         }
    }
    /**
     * Creates relational tables from the source schema and the current schema. Exceptions are
     * printed only and the window is left unchanged.
     */
    private void outputRelationalMenuItemActionPerformed(java.awt.event.ActionEvent evt)
    {
        try{
         // xsw is set only by a file load; the source is a database otherwise.
         RelationalOutputter ro = new RelationalOutputter(sourceSchema,schema,xsw != null);
         ro.createRelationalTables();
        }catch(AutoMedException amex)
        {
         amex.printStackTrace();   
        }catch(Exception ex)
        {
         ex.printStackTrace();   
        }
    }
    
    /**
     * Replaces schema with its HDM form; each run starts from whatever schema holds at that
     * moment.
     */
    private void transformMenuItemActionPerformed(java.awt.event.ActionEvent evt)
    {
       try
       {
        HighLevelToHDM hL = new HighLevelToHDM(schema);
        schema = hL.TransformToHDM("xmlschema",3);
        if(atDebugLevel(3))
            {
                schema.listSchema();
            }
       }
       catch(NotFoundException e)
       {
        textArea.setText(e.getMessage());
       }catch(AutoMedException amex)
       {
        amex.printStackTrace();   
       }
       
    }

    /**
     * Replaces schema with a relational form of it, so after "XMLSchema to HDM" it starts from
     * that HDM result. On failure schema is unchanged.
     */
    private void transformHDMToRelMenuItemActionPerformed(java.awt.event.ActionEvent evt)
    {
       try
       {
        XMLSchemaTransform xmlST = new XMLSchemaTransform(schema);
        schema = xmlST.hdmToRelational();
        if(atDebugLevel(3))
            {
                schema.listSchema();
            }
       }
       catch(AutoMedException e)
       {
        e.printStackTrace();   
       }
       
    }
    
    /**
     * Makes the second selected element a key reference to the first. It changes the XSDOM objects
     * and icons, applies the matching transform to sourceSchema, and shows the steps it added.
     */
    private void linkMenuItemActionPerformed(java.awt.event.ActionEvent evt)
    
    {
        if(selectedPaths != null && selectedPaths.length == 2)
        {
            // Each node's parent object is read too, since the key reference transform needs both
            // elements and their parents.
            DefaultMutableTreeNode source_node = (DefaultMutableTreeNode)selectedPaths[0].getLastPathComponent(); 
            DefaultMutableTreeNode source_parent_node = (DefaultMutableTreeNode)source_node.getParent();
           
            DefaultMutableTreeNode target_node = (DefaultMutableTreeNode)selectedPaths[1].getLastPathComponent(); 
            DefaultMutableTreeNode target_parent_node = (DefaultMutableTreeNode)target_node.getParent();
            
            XSDOMObject source_element = (XSDOMObject)source_node.getUserObject();
            XSDOMObject source_element_parent = (XSDOMObject)source_parent_node.getUserObject();
            
            XSDOMObject target_element = (XSDOMObject)target_node.getUserObject();
            XSDOMObject target_element_parent = (XSDOMObject)target_parent_node.getUserObject();
            
            target_element.setKeyRef(source_element.getName());
            
            // An untyped referenced element is given "xsinteger", and the referencing element then
            // copies that type, so both always end up with the same type.
            if(source_element.getType() == null)
            source_element.setType("xsinteger"); 
           
           
            target_element.setType(source_element.getType());
            // Each element gets an icon for its role, and the object is set back on its node so
            // the tree shows the change.
            target_element.setIcon("/homes/jdoe/automed/XMLSchema/icons/hand_right.gif");
            target_node.setUserObject(target_element);
            source_element.setIcon("/homes/jdoe/automed/XMLSchema/icons/edit.gif");
            source_node.setUserObject(source_element);
            
            //This creates the foriegn key constraint on the HDM side
            try{
            // Works on sourceSchema, not on schema, so links and keys build on each other but are
            // kept apart from the transform results.
            XMLSchemaTransform xmlST = new XMLSchemaTransform(sourceSchema);
            Schema newSchema = xmlST.addKeyRef(target_element,source_element,source_element_parent,target_element_parent);
            // The shortest pathway from the old to the new schema lists the steps the key
            // reference added. sourceSchema is replaced only after they are listed.
            Pathway p = Pathway.findShortestPathway(sourceSchema,newSchema);
            String transformations = "";
            Transformation[] ts = p.getTransformations();
            for(int i=0; i<ts.length; i++)
            {
                transformations+=ts[i].toString()+"\n";
            }
            textArea.append(transformations);
            sourceSchema = newSchema;
                
            }catch(AutoMedException amex)
            {
            // The text area is replaced and the method returns. The key reference, type and icons
            // set above on the XSDOM objects are kept.
            textArea.setText("Failed to link "+source_element.getName()+" to "+target_element.getName()+"\n"+amex.getMessage());
            return;
            }
            // Reached only after the HDM step succeeded and sourceSchema was replaced.
            textArea.append("Linking "+source_element.getName()+" to "+target_element.getName()+"\n");
            if(atDebugLevel(3))
            {
                schema.listSchema();
            }
        }
        else
        {
           textArea.append("Two elements must be selected for a link\n"); 
        } 
        
        
    }
    
    /**
     * Makes the one selected element a key of its parent on the HDM side, and lists the steps this
     * added.
     */
    private void pkMenuItemActionPerformed(java.awt.event.ActionEvent evt)
    {
        if(selectedPaths != null && selectedPaths.length == 1)
        {
            DefaultMutableTreeNode target_node = (DefaultMutableTreeNode)selectedPaths[0].getLastPathComponent(); 
            DefaultMutableTreeNode target_parent_node = (DefaultMutableTreeNode)target_node.getParent();
            XSDOMObject target_element = (XSDOMObject)target_node.getUserObject();
            XSDOMObject target_element_parent = (XSDOMObject)target_parent_node.getUserObject();
            //This creates the PK on the HDM side with hdm key constraints
            try{
            XMLSchemaTransform xmlST = new XMLSchemaTransform(sourceSchema);
            // The element and its parent object are passed, since the key is stated within the
            // parent.
            Schema newSchema = xmlST.addKey(target_element,target_element_parent);
            // The shortest pathway from the old to the new schema holds just the steps the key
            // added; they are listed before sourceSchema moves on.
            Pathway p = Pathway.findShortestPathway(sourceSchema,newSchema);
            String transformations = "";
            Transformation[] ts = p.getTransformations();
            for(int i=0; i<ts.length; i++)
            {
                transformations+=ts[i].toString()+"\n";
            }
            textArea.append(transformations);
            sourceSchema = newSchema;
                
            }catch(AutoMedException amex)
            {
            // On failure the text area is replaced and nothing on the XSDOM side changes, because
            // the icon is set only after success.
            textArea.setText("Failed to make "+target_element.getName()+" a primary key\n"+amex.getMessage());
            amex.printStackTrace();
            return;
            }
            // Unlike the link action, the element's icon changes only once the key exists in the
            // schema.
            target_element.setIcon("/homes/jdoe/automed/XMLSchema/icons/edit.gif");
            target_node.setUserObject(target_element);
            textArea.append("Made "+target_element.getName()+" a key.\n");
             if(atDebugLevel(3))
            {
                schema.listSchema();
            }
            
        }else
        {
            textArea.append("One element must be selected for a key\n");
        }
        
    }
    
    public void actionPerformed(java.awt.event.ActionEvent evt) {
        
        
    }  
    
    
    
    protected void createFields()
    {
                
    }
    
    
    protected void updateFields()
    {
        
    }
    /**
     * Starts the editor with no schema loaded; a file or database has to be opened from the File
     * menu.
     */
    public static void main(String args[]) {
        
               
        try
        {
           // Create an instance of the test application
           XMLSchemaEditor mainFrame = new XMLSchemaEditor();
           mainFrame.show();
        }catch(Exception e)
        {
           e.printStackTrace();
        }
    
        
    }
         
    /**
     * Static entry taking a Schema in args[0]. It converts it to an XSDOM document, prints the
     * schema text, and writes instance data to test.xml in the working directory.
     */
    public static UserActionResult loadSchema(Object[] args)
    {
        try{
            Schema schema = (Schema)args[0];
            AutoMedToXSDOM amToX = new AutoMedToXSDOM(schema);
            // Must run before getDoc, which returns the document this conversion builds.
            amToX.XMLSchemaToXSDOM();
            Document doc = amToX.getDoc();
            
             
            // The schema file name is used only to derive the data file name and the schema
            // location the data refers to; the schema text is printed, not written to this file.
            String path = "test.xsd";
            XMLSchemaOutputter xso = new XMLSchemaOutputter(path);
            System.out.println(xso.output(doc));
           
            // The data source is the first schema returned by getAttachedSchemas(3), and it
            // becomes the only attached schema.
            Schema sourceSchema = schema.getAttachedSchemas(3)[0];
            Schema[] attachedSchemas = new Schema[1];
            attachedSchemas[0] = sourceSchema;
            // Unlike the editor's own output, the reformulator is built on the given schema
            // itself, with its source as the attached schema.
            QueryReformulator qr = new QueryReformulator(schema, attachedSchemas);
            
            XMLOutputter xout = new XMLOutputter(doc,qr,xso.getSchemaLocation());
            System.out.println(xout.output());
            // Keeps the name up to its first dot and adds ".xml", so "test.xsd" gives "test.xml".
            xout.output(path.substring(0,path.indexOf("."))+".xml");
            
        }catch(Exception e)
        {
            e.printStackTrace();
        } 
        // Returns null on success and on failure alike; failures are only printed.
        return null;
    }
     
}

/*
 * Places graph nodes left to right in fixed columns 220 apart. All of them sit on one top row at y
 * 20, except reformat nodes, which stack downward by index in steps of 100.
 */
package com.garletia.mule.datamapper.ui.graph.impl;

import com.garletia.mule.datamapper.ui.graph.IGraphLayout;

import org.eclipse.draw2d.geometry.Point;

public class GraphLayoutImpl implements IGraphLayout {

    private static final int INITIAL_X_POSITION = 20;

    private static final int INITIAL_Y_POSITION = 20;

    private static final int X_GAP = 220;

    private static final int Y_GAP = 100;

    /**
     * Column x values: reader 20, simple copy 240, reformat 460, simple gather 680 and writer 900.
     */
    private static final int READER_POSITION = INITIAL_X_POSITION;

    private static final int SIMPLE_COPY_POSITION = READER_POSITION + X_GAP;
    
    private static final int REFORMAT_POSITION = SIMPLE_COPY_POSITION + X_GAP;

    private static final int SIMPLE_GATHER_POSITION = REFORMAT_POSITION + X_GAP;
    
    private static final int WRITER_POSITION = SIMPLE_GATHER_POSITION + X_GAP;

    @Override
    public Point getReaderLocation() {
        return new Point(READER_POSITION, INITIAL_Y_POSITION);
    }

    @Override
    public Point getReformatLocation(int index) {
        // Index 0 sits at y 20 and index 2 at 20 + 2 * 100 = 220. A negative index would place the
        // node above the first row.
        return new Point(REFORMAT_POSITION, INITIAL_Y_POSITION + index * Y_GAP);
    }

    @Override
    public Point getWriterLocation() {
        return new Point(WRITER_POSITION, INITIAL_Y_POSITION);
    }
    
    @Override
    public Point getSimpleGather(){
        return new Point(SIMPLE_GATHER_POSITION, INITIAL_Y_POSITION);
    }

    @Override
    public Point getSimpleCopy() {
        return new Point(SIMPLE_COPY_POSITION, INITIAL_Y_POSITION);
    }
    
}

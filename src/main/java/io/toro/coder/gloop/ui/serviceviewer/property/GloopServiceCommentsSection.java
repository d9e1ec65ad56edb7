/*
 * Supplies the title and edit rule for a Gloop service's comments property section. The title is
 * the name with its namespace stripped, plus an icon chosen by the kind of service. Comments can
 * be edited only when GloopUtil does not report the service read-only.
 */
package io.toro.coder.gloop.ui.serviceviewer.property;

import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.gloop.core.model.AbstractGloopServiceObservable;
import io.toro.coder.gloop.core.model.GloopServiceObservable;
import io.toro.coder.gloop.core.model.InvokeableObservable;
import io.toro.coder.gloop.core.util.GloopUtil;
import io.toro.coder.gloop.ui.property.AbstractPropertyCommentsSection;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.gloop.service.sql.CustomSqlService;

import org.eclipse.swt.custom.CLabel;

public class GloopServiceCommentsSection extends AbstractPropertyCommentsSection<AbstractGloopServiceObservable<?>> {

    @Override
    protected void setTitle(CLabel titleLbl, AbstractGloopServiceObservable<?> gloopService) {
        titleLbl.setText(CoderResourceUtil.getNameFromNamespace(gloopService.getName()));

        // Gloop service observables get the GLOOP icon, custom SQL services get GLOOP_SQL, and any
        // other kind leaves the label's image untouched.
        if (gloopService instanceof GloopServiceObservable) {
            titleLbl.setImage(CoderUIPlugin.getImage(Images.GLOOP));

        } else if (gloopService.getGloopService() instanceof CustomSqlService) {
            titleLbl.setImage(CoderUIPlugin.getImage(Images.GLOOP_SQL));
        }
    }

    @Override
    protected boolean isModifiable(AbstractGloopServiceObservable<?> gloopService) {
        // The cast requires every service passed in to also be an InvokeableObservable.
        return !GloopUtil.isReadOnly((InvokeableObservable<?>)gloopService);
    }
}

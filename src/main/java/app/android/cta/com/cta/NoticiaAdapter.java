/*
 * Feeds a RecyclerView with news cards built from a list of NoticiaVO. onCreateViewHolder inflates
 * the card layout and wraps it in a NoticiaViewHolder that caches its widgets. onBindViewHolder
 * casts to that holder and fills title, description, date and id from the item at the position,
 * then wires the link button. The list is held by reference, so its current size gives the item
 * count.
 */
package app.android.cta.com.cta;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cta.android.app.R;

import java.util.List;

/**
 * Conecta el RecyclerView con los datos de las noticias que deben
 * mostrarse. Funciona como un comodín que traduce los datos.
 * Es muy parecido al ListView adapter.
 */
public class NoticiaAdapter extends RecyclerView.Adapter {

    private List<NoticiaVO> noticias;

    /**
     * Finds the card's widgets once per inflated card, so binding only sets text.
     */
    public static class NoticiaViewHolder extends RecyclerView.ViewHolder {

        public TextView dateView;
        public TextView titleView;
        public TextView introView;
        public TextView idView;
        public Button urlButton;

        public NoticiaViewHolder(View itemView) {

            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.titulo);
            introView = (TextView) itemView.findViewById(R.id.introduccion);
            dateView = (TextView) itemView.findViewById(R.id.fecha);
            idView = (TextView) itemView.findViewById(R.id.idNoticia);
            urlButton = (Button) itemView.findViewById(R.id.btn_url);
        }
    }

    /**
     * The adapter keeps the list it is given, so later changes to that list are what it shows.
     */
    public NoticiaAdapter(List<NoticiaVO> noticias) {
        this.noticias = noticias;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindNoticia((NoticiaViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return noticias.size();
    }

    /**
     * Crea Un nuevo ViewHolder.
     */
    public NoticiaViewHolder newHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.noticia_card, parent, false);
        return new NoticiaViewHolder(v);
    }

    /**
     * Enlaza los datos de la noticia con el layout del ViewHolder.
     */
    public void bindNoticia(final NoticiaViewHolder holder, int position) {

        // Se obtiene el objeto y se envian los datos a los
        // widgets correspondientes.
        holder.titleView.setText(noticias.get(position).getTitulo());
        holder.introView.setText(noticias.get(position).getDescripcion());
        holder.dateView.setText(noticias.get(position).getFecha());
        // The id is written into a TextView so the click handler below can read it back from the
        // same holder.
        holder.idView.setText(Integer.toString(noticias.get(position).getId()));

        // A new listener replaces the old one on every bind. It reads the id from the holder's
        // idView at click time, so a holder rebound to another item opens the link for that item.
        holder.urlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The news id fills the identificador query value; the other filters are sent
                // empty or as zero.
                Uri myUri = Uri.parse("http://www.transit.example/es/cargarAplicacionNoticia.do?texto=&identificador=" + holder.idView.getText() + "&fechaDesde=&idCategoria=0&fechaHasta=");
                Intent intent = new Intent(Intent.ACTION_VIEW, myUri);
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work from the view's context even when
                // that context is not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                v.getContext().startActivity(intent);
            }
        });
    }
}
